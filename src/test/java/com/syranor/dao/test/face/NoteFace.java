/*
 * SQL for dao_note bound to an interface. #n# takes the n-th argument and #column# a column value
 * read from a bean argument. $n$ inserts a fragment built from the fields set on a bean. A Paging
 * argument receives the page of rows and the count in place of a return value.
 */
package com.syranor.dao.test.face;

import com.syranor.dao.Paging;
import com.syranor.dao.annotation.DBDAO;
import com.syranor.dao.annotation.Sql;
import com.syranor.dao.test.model.Note;

import java.util.List;
import java.util.Map;

@DBDAO
public interface NoteFace {

	@Sql("select id, title, hits from dao_note where hits>=#0# order by id")
	List<Note> listByHits(int min);

	@Sql("select * from dao_note where id=#id#")
	Note find(Note key);

	@Sql("select id, title, hits from dao_note where tag_name=#tag_name# order by id")
	List<Note> listByTag(Note example);

	@Sql("select id, title from dao_note order by id")
	List<Map<String, Object>> listMaps();

	@Sql("select title from dao_note order by id")
	List<Note> listTitles();

	/**
	 * The comparison runs in SQL, so a NULL hits returns a null Boolean.
	 */
	@Sql("select hits>#1# from dao_note where id=#0#")
	Boolean hasMoreHits(long id, int min);

	@Sql("select count(*) from dao_note")
	int count();

	@Sql("select id, 42 as junk, title from dao_note order by id")
	List<Note> listWithJunk();

	@Sql("select id, title, hits from dao_note order by id")
	void page(Paging<Note> paging);

	@Sql("select id, title, hits from dao_note $0$ order by id")
	List<Note> listLike(Note example);

	@Sql("select id, title, hits from dao_note where hits>=#1# $2$ order by id")
	void pageLike(Paging<Note> paging, int min, Note example);

	@Sql("update dao_note set hits=#1# where id=#0#")
	int setHits(long id, int hits);

	@Sql("update dao_note $1$ where id=#0#")
	int change(long id, Note values);

	/**
	 * MySQL's sleep returns 0, so hits stays the same and the update just lasts the given seconds.
	 */
	@Sql("update dao_note set hits=hits+sleep(#1#) where id=#0#")
	int touchSlowly(long id, double seconds);

	@Sql("delete from dao_note where id=#0#")
	boolean remove(long id);
}
