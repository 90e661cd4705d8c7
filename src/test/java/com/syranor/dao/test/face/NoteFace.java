package com.syranor.dao.test.face;

import com.syranor.dao.Paging;
import com.syranor.dao.annotation.DBDAO;
import com.syranor.dao.annotation.Sql;
import com.syranor.dao.test.model.Note;

import java.util.List;

@DBDAO
public interface NoteFace {

	@Sql("select id, title, hits from dao_note where hits>=#0# order by id")
	List<Note> listByHits(int min);

	@Sql("select * from dao_note where id=#id#")
	Note find(Note key);

	@Sql("select count(*) from dao_note")
	int count();

	@Sql("select id, 42 as junk, title from dao_note order by id")
	List<Note> listWithJunk();

	@Sql("select id, title, hits from dao_note order by id")
	void page(Paging<Note> paging);

	@Sql("select id, title, hits from dao_note $0$ order by id")
	List<Note> listLike(Note example);

	@Sql("update dao_note set hits=#1# where id=#0#")
	int setHits(long id, int hits);

	@Sql("delete from dao_note where id=#0#")
	boolean remove(long id);
}
