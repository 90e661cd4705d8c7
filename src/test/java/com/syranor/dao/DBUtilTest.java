/*
 * Tests building a Note from a map of values while setter calls are tracked, and listing model
 * classes from a class path folder whose name holds a space.
 */
package com.syranor.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syranor.dao.implement.ClassUtil;
import com.syranor.dao.implement.DomainAOP;
import com.syranor.dao.test.model.Note;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DBUtilTest {

	@Test
	public void newInstanceFromMapSkipsBadValueAndTracksSetters() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		// An array value gives its first element. "many" fits no Integer, so hits stays null, and
		// the int 5 is converted to the Long id.
		map.put("title", new String[] { "first", "second" });
		map.put("hits", "many");
		map.put("id", 5);
		Note note = DBUtil.newInstance(Note.class, map);
		assertEquals("first", note.getTitle());
		assertNull(note.getHits());
		assertEquals(Long.valueOf(5), note.getId());

		// Only title and id were set from the map, so two changes are recorded. cleanChange
		// empties that same list, and a later setter adds to it again.
		List<?> changed = DomainAOP.getDomainAOP(note).changeMethods;
		assertEquals(2, changed.size());
		DBUtil.cleanChange(note);
		assertEquals(0, changed.size());
		note.setHits(1);
		assertEquals(1, changed.size());
	}

	@Test
	public void modelClassesFoundInAFolderWithASpace() throws Exception {
		Path root = Paths.get("target", "class path");
		Path dir = root.resolve("com/syranor/dao/test/model");
		Files.createDirectories(dir);
		Files.copy(Paths.get("target/test-classes/com/syranor/dao/test/model/Note.class"), dir.resolve("Note.class"),
				StandardCopyOption.REPLACE_EXISTING);
		// A null parent keeps the test's own class path out, so Note can only be found through the
		// file copied under "class path".
		URLClassLoader loader = new URLClassLoader(new URL[] { root.toUri().toURL() }, null);
		assertEquals(Arrays.asList("Note"), ClassUtil.getClassesName(loader, "com.syranor.dao.test.model", ".class"));
	}
}
