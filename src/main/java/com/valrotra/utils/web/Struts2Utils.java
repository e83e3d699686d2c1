/*
 * Reads the request and writes the response of the Struts2 action running on the current thread,
 * both taken from ServletActionContext.
 */
package com.valrotra.utils.web;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.ServletActionContext;

/**
 * 当前Struts2请求的request和response的工具方法
 */
public class Struts2Utils {

	public static HttpServletRequest getRequest() {
		return ServletActionContext.getRequest();
	}

	public static String getParameter(String name) {
		return getRequest().getParameter(name);
	}

	/**
	 * 将xml以text/xml;charset=UTF-8写入当前response
	 * @param xml
	 * @param headers 每个为"name:value"
	 */
	public static void renderXml(String xml, String... headers) {
		HttpServletResponse response = ServletActionContext.getResponse();
		// The content type is set before the writer is fetched, so the writer encodes with the
		// UTF-8 charset named here.
		response.setContentType("text/xml;charset=UTF-8");
		for (String header : headers) {
			// Each header is split at its first colon and both halves are trimmed. For example,
			// "Cache-Control: no-cache" sets Cache-Control to no-cache. A header with no colon
			// gets its whole text as the name and an empty value.
			response.setHeader(StringUtils.substringBefore(header, ":").trim(), StringUtils.substringAfter(header, ":").trim());
		}
		try {
			response.getWriter().write(xml);
			response.getWriter().flush();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
