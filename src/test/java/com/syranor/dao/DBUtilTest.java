package com.syranor.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syranor.dao.implement.DomainAOP;
import com.syranor.dao.test.model.Note;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DBUtilTest {

	@Test
	public void newInstanceFromMapSkipsBadValueAndTracksSetters() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", new String[] { "first", "second" });
		map.put("hits", "many");
		map.put("id", 5);
		Note note = DBUtil.newInstance(Note.class, map);
		assertEquals("first", note.getTitle());
		assertNull(note.getHits());
		assertEquals(Long.valueOf(5), note.getId());

		List<?> changed = DomainAOP.getDomainAOP(note).changeMethods;
		assertEquals(2, changed.size());
		DBUtil.cleanChange(note);
		assertEquals(0, changed.size());
		note.setHits(1);
		assertEquals(1, changed.size());
	}
}
