/*
 * Tests the HTML that Paging.getPages builds and how Paging reads its page number and link from a
 * request. labels reduces that HTML to page numbers, with the current page in brackets and gaps as
 * …, so a whole row of pages compares as one string.
 */
package com.syranor.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class PagingTest {

	private static Paging<Object> paging(int pageno, String url, int count) {
		Paging<Object> paging = new Paging<Object>(pageno, url);
		paging.setCount(count);
		return paging;
	}

	/** The page labels and gaps in the order shown, the current page in brackets. */
	private static String labels(String html) {
		// Order matters: page links and spans become plain labels first, then everything up to the
		// previous-page control and from the next-page control on is cut, and runs of white space
		// fold to one.
		return html.replaceAll("<span class=\"current\">(\\d+)</span>", "[$1]")
				.replaceAll("<a href=\"[^\"]*\">(\\d+)</a>", " $1 ")
				.replaceAll("<span class=\"gap\">…</span>", " … ")
				.replaceAll("(?s)^.*上一页</(a|span)>\\s*|<a[^>]*>下一页.*$|<span[^>]*>下一页.*$", "")
				.replaceAll("\\s+", " ").trim();
	}

	@Test
	public void getPagesForThreePages() {
		// Pages hold 20 rows here: 45 rows make 3 pages and 400 make 20, so a count of 20 is one
		// page and gives an empty string.
		assertEquals("", paging(1, null, 20).getPages());

		String html = paging(2, null, 45).getPages();
		assertTrue(html.startsWith(Paging.CSS));
		assertEquals("1 [2] 3", labels(html));
		assertTrue(html.contains("<a href=\"?page=1\" class=\"prev_page\""));
		assertTrue(html.contains("<a href=\"?page=3\">3</a>"));

		Paging<Object> appended = paging(1, "list?q=a&page=", 45);
		appended.setNeedCss(false);
		html = appended.getPages();
		assertFalse(html.contains("<style>"));
		assertTrue(html.contains("<a href=\"list?q=a&page=2\">2</a>"));
		assertTrue(html.contains("<span class=\"disabled prev_page\">"));

		// A $ in the link is replaced by the page number instead of the number being appended.
		html = paging(3, "/list/$.html", 45).getPages();
		assertTrue(html.contains("<a href=\"/list/1.html\">1</a>"));
		assertTrue(html.contains("<span class=\"disabled next_page\">"));
	}

	@Test
	public void getPagesForTwentyPagesInTheMiddle() {
		// On page 10 of 20, the first two and last two pages show, plus three pages on each side
		// of the current one, with gaps between.
		assertEquals("1 2 … 7 8 9 [10] 11 12 13 … 19 20", labels(paging(10, null, 400).getPages()));
	}

	@Test
	public void requestKeepsOtherParametersAndDigitPageOnly() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("q", "a b+c&<d>#");
		request.addParameter("page", "3");
		Paging<Object> paging = new Paging<Object>(request);
		assertEquals(3, paging.getPageno());
		// Other parameters stay URL-encoded, and page moves to the end with an empty value, ready
		// for a number to be appended.
		assertEquals("q=a+b%2Bc%26%3Cd%3E%23&page=", paging.getUrl());

		request.setParameter("page", "3x");
		// A page value with anything but digits falls back to the default page number.
		assertEquals(Paging.DEFAULT_PAGENO, new Paging<Object>(request).getPageno());
	}
}
