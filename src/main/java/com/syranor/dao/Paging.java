/*
 * Holds one page of results (list, total count, page number and size) and renders it as an HTML
 * pagination bar. The request constructor reads the page number and rebuilds the link template
 * from the other parameters; getPages derives the page count and uses appendLink and pageUrl to
 * fill links from that template. Count and list must be set before getPages is called, usually by
 * a DAO paging call.
 */
package com.syranor.dao;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class Paging<E> {


	/**
	 * Prepended to the bar unless needCss is set false.
	 */
	public static String CSS = "<style>"
			+ ".pagination {width:600px; margin:0px auto; padding:6px 0px;}\n"
			+ ".pagination { clear:both; padding:10px; text-align:center; clear:both; overflow:hidden; font-size:11px; font-family:Arial; _height:10px; _overflow:inherit;}\n"
			+ ".pagination a {padding:0 6px; float:left; background:#fff; border:1px #ccc solid; width:auto; height:17px; line-height:17px; margin-right:5px; text-align:center; color:#000!important; text-decoration:none; display:block;}\n"
			+ ".pagination a:hover {border:1px #000 solid; background:#f2f2f2; color:#fb7b00!important; text-decoration:none;}\n"
			+ ".pagination span {float:left; margin-right:5px; text-align:center; height:17px; line-height:17px; font-weight:bold;}\n"
			+ ".pagination .current {padding:0 6px; background:#fb7b00; border:1px #E37206 solid; color:#fff;}\n"
			+ ".pagination .prev_page {font-size:12px; font-weight:bold; color:#666;}\n"
			+ ".pagination .next_page {font-size:12px; font-weight:bold; color:#666;}\n"
			+ ".pagination .page_cur_all {font-size:12px; font-weight:normal; line-height:19px;}"
			+ "</style>";
	
	public Paging() {
	}
	
	public Paging(int inpageno, String inurl) {
		pageno = inpageno;
		url = inurl;
	}

	
	/**
	 * These defaults are public and mutable, so changing one affects every Paging created
	 * afterwards and every link built.
	 */
	public static String DEFAULT_PAGENO_NAME = "page";
	public static int DEFAULT_PAGESIZE = 20;
	public static int DEFAULT_PAGENO = 1;

	/**
	 * Rebuilds the query string from every parameter except the page one, URL-encoding each, and ends
	 * it with "page=" so the page number is appended.
	 */
	public Paging(HttpServletRequest request) {
		String pstring = request.getParameter(DEFAULT_PAGENO_NAME);
		// Only all-digit values within the int range are accepted; anything else keeps the default page 1.
		if (pstring != null && pstring.matches("\\d+")) {
			try {
				pageno = Integer.parseInt(pstring);
			} catch (NumberFormatException e) {
			}
		}
		Enumeration<?> names = request.getParameterNames();
		url = "";
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			if (!name.equals(DEFAULT_PAGENO_NAME)) {
				url += escape(name) + "=" + escape(request.getParameter(name)) + "&";
			}
		}
		// Parameter order follows getParameterNames, and the page parameter always ends up last.
		url += DEFAULT_PAGENO_NAME + "=";
	}
	protected List<E> list;
	protected int count;
	protected int pageno = DEFAULT_PAGENO;
	protected int pageSize = DEFAULT_PAGESIZE;
	boolean needCss = true;

	public int getPageno() {
		return pageno;
	}

	public void setPageno(int pageno) {
		this.pageno = pageno;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public List<E> getList() {
		return list;
	}

	public void setList(List<E> list) {
		this.list = list;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isNeedCss() {
		return needCss;
	}

	public void setNeedCss(boolean needCss) {
		this.needCss = needCss;
	}

	// Link template: either ends with "=" (page number is appended) or contains "$" (replaced by the page number)
	String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPages() {
		// Rounds up, so count 45 with pageSize 20 gives 3 pages; with one page or fewer an empty
		// string is returned.
		int countPage = (int) Math.ceil(((double) count) / pageSize);
		// A page number past the end is clamped to the last page for highlighting and the previous
		// link.
		int page = Math.min(pageno, countPage);
		if (countPage > 1) {

			StringBuffer sb = new StringBuffer();
			if (needCss) {
				sb.append(CSS);
			}
			sb.append("<div class=\"pagination\">");
			if (page > 1) {
				sb.append("<a href=\""
						+ pageUrl(page - 1)
						+ "\" class=\"prev_page\" rel=\"prev\">« 上一页</a>");
			} else {
				sb.append("<span class=\"disabled prev_page\">« 上一页</span> ");
			}
			// Up to 11 pages are all listed; beyond that pages 1, 2, the last two and a sliding
			// window of about seven around the current page are shown.
			if (countPage <= 11) {
				for (int i = 1; i <= countPage; i++) {
					appendLink(sb, page, i);
				}
			} else {
				appendLink(sb, page, 1);
				appendLink(sb, page, 2);
				if (page > 5) {
					sb.append("<span class=\"gap\">…</span>");
				}
				// With 20 pages and page 10: start 7, end 14, so pages 7 to 13 are listed,
				// followed by a gap.
				int start = page - 3;
				start = Math.max(3, start);
				int end = start + 7;
				end = Math.min(end, countPage - 1);
				// Near the end the window is pulled back to span six pages: page 19 of 20 gives
				// end 19, start 13, so pages 13 to 18 are listed.
				if (end == countPage - 1) {
					start = end - 6;
				}
				for (int i = start; i < end; i++) {
					appendLink(sb, page, i);
				}
				if (page + 4 < countPage) {
					sb.append("<span class=\"gap\">…</span>");
				}
				appendLink(sb, page, countPage - 1);
				appendLink(sb, page, countPage);
			}
			if (pageno < countPage) {
				sb.append("<a href=\""
						+ pageUrl(page + 1)
						+ "\" class=\"next_page\" rel=\"next\">下一页 »</a>");
			} else {
				sb.append("<span class=\"disabled next_page\">下一页 »</span> ");
			}
			sb.append("</div>");

			return sb.toString();
		}
		return "";
	}

	private void appendLink(StringBuffer sb, int page, int i) {

		// The current page is rendered as plain text, not a link.
		if (page == i) {
			sb.append("<span class=\"current\">").append(i).append("</span>");
		} else {
			sb.append("<a href=\"");
			if(url==null){
				sb.append("?").append(DEFAULT_PAGENO_NAME).append("=")
						.append(i);
			}else if (url.endsWith("=")) {
				sb.append(url).append(i);
			} else {
				sb.append(url.replaceFirst("[$]", String.valueOf(i)));
			}
			sb.append("\">").append(i).append("</a>");
		}

	}

	/**
	 * Same three URL forms as appendLink: no template gives a bare query, a trailing "=" appends,
	 * otherwise the first "$" is replaced.
	 */
	private String pageUrl(int i) {
		if (url == null) {
			return "?" + DEFAULT_PAGENO_NAME + "=" + i;
		} else if (url.endsWith("=")) {
			return url + i;
		}
		return url.replaceFirst("[$]", String.valueOf(i));
	}

	/**
	 * URL-encodes text for the query string, then HTML-escapes it for the href attribute; null
	 * passes through and is printed as "null".
	 */
	private static String escape(String s) {
		if (s == null) {
			return null;
		}
		try {
			s = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
