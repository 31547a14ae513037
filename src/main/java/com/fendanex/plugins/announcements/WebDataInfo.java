/*
 * Downloads an announcement as text and splits it into bracketed directive lines, which set the
 * message id, expiry, dialog sizes and target list, and body lines, which are concatenated into
 * the HTML content. Until loadAddData runs, the getters return the field defaults. Announcement
 * uses the expiry, target and message-key methods to decide whether to show the message and where
 * to store the user's choice; AnnouncementUI reads the content and sizes.
 */
package com.fendanex.plugins.announcements;

import com.fendanex.StWebTools;
import com.fendanex.ui.UITools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

public class WebDataInfo
{
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int NETWORK_TIMEOUT = 5000;

	private static final String LINE_COMMENT = "###";
	
	private static final String ID_TAG = "id:";
	private static final String EXP_TAG = "expiration:";
	private static final String WIDTH_TAG = "ui-width:";
	private static final String HEIGHT_TAG = "ui-height:";
	private static final String MIN_WIDTH_TAG = "ui-min-width:";
	private static final String MIN_HEIGHT_TAG = "ui-min-height:";
	private static final String SNLIST = "snlist:";

	private static final String CONTENT_ERROR =  "<html><h3>An error occurred while reading content.</h3>"; 
	
	Integer id = 0;
	Integer width = 0;
	Integer height = 0;
	Integer minWidth = 0;
	Integer minHeight = 0;
	/**
	 * Without an expiration directive this stays LocalDate.MIN, so isMessageExpired is true and
	 * the startup job skips the message.
	 */
	LocalDate expDate = LocalDate.MIN;
	/**
	 * Ten strings, "0" through "9".
	 */
	List<String> snList = Arrays.asList("0,1,2,3,4,5,6,7,8,9".split("\\s*,\\s*"));
	StringBuffer content = new StringBuffer();
	
	Integer responseCode = HttpURLConnection.HTTP_OK;
	/**
	 * Set true only after a response code of 200, or after a connection that is not HTTP.
	 */
	public boolean success_status = false;
		
	/**
	 * For "[id:42]", splitting on brackets gives "" and "id:42", so id becomes 42 and the key
	 * "msg:42". A later directive overrides an earlier one, and a bracketed line matching no tag
	 * is dropped. Body lines are joined with no line breaks, which HTML tolerates.
	 */
	void loadAddData(String url_str) throws IOException
	{
		String s = getWebDataRaw(url_str);
		if (responseCode != HttpURLConnection.HTTP_OK) return;
		success_status = true;
		
		content = new StringBuffer();

		new BufferedReader(new StringReader(s)).lines().forEach(line -> {
			String trim = line.trim();
			if (trim.startsWith("[") && trim.endsWith("]")) {
				String tok = line.split("[\\[\\]]")[1];
				if (tok.startsWith(ID_TAG)) {
					id = Integer.parseInt(tok.split(":")[1]);	
				} else if (tok.startsWith(WIDTH_TAG)) {
					width = Integer.parseInt(tok.split(":")[1]);
				} else if (tok.startsWith(HEIGHT_TAG)) {
					height = Integer.parseInt(tok.split(":")[1]);
				} else if (tok.startsWith(MIN_WIDTH_TAG)) {
					minWidth = Integer.parseInt(tok.split(":")[1]);
				} else if (tok.startsWith(MIN_HEIGHT_TAG)) {
					minHeight = Integer.parseInt(tok.split(":")[1]);
				} else if (tok.startsWith(EXP_TAG)) {
					expDate = LocalDate.parse(tok.split(":")[1], Announcement.DATEFORMAT);
				} else if (tok.startsWith(SNLIST)) {
					String tag = tok.split(":")[1];
					// "[snlist:2, 5]" gives the list "2", "5", with spaces around commas removed.
					snList = Arrays.asList(tag.split("\\s*,\\s*"));
				}
			} else if (! line.trim().startsWith(LINE_COMMENT) ) {
				content.append(line);
			}
		});
	}

	public String getContent()
	{
		String s = content.toString().trim();
		// An empty body, including after a failed fetch, yields the error page with the response
		// code appended.
		if (s.isEmpty()) {
			s = CONTENT_ERROR;
			s = s + "<b>response code:</b> " + responseCode + "</p>";
		}
		return s;
	}
	
	public LocalDate getExpireDate()
	{
		return expDate;
	}
	
	/**
	 * The expiration day itself is not expired (difference 0); the following day is.
	 */
	public boolean isMessageExpired()
	{
		LocalDate today = LocalDate.now();
		Duration diff = Duration.between(today.atStartOfDay(), expDate.atStartOfDay());
		if (diff.toDays() < 0) return true;
		return false;
	}

	public boolean isMessageForThisUser()
	{
		Integer sn = UITools._getSnLast();
		if (snList.contains(sn.toString())) {
			return true;
		}
		return false;
	}

	public Integer getMessageID()
	{
		return id;
	}

	public Integer getUIWidth()
	{
		return width;
	}
	
	public Integer getUIHeight()
	{
		return height;
	}

	public Integer getUIMinWidth()
	{
		return minWidth;
	}
	
	public Integer getUIMinHeight()
	{
		return minHeight;
	}
	
	public String getMessageKey()
	{
		return "msg:" + id;
	}
	
	/**
	 * Proxy settings load first. A non-200 HTTP response returns "" with its code recorded; other
	 * connection types skip the check and keep HTTP_OK. The body is read as UTF-8, one character
	 * at a time.
	 */
	private String getWebDataRaw(String url_str) throws IOException
	{
		StWebTools.loadStataProxySettings();

		StringWriter sw = new StringWriter();
		URLConnection conn = null;
		HttpURLConnection hConn = null;
		URL url = new URL(url_str);

		// Proxy settings were loaded above.
		conn = url.openConnection();
		conn.setConnectTimeout(NETWORK_TIMEOUT);
		conn.setReadTimeout(NETWORK_TIMEOUT);
		conn.connect();

		if (conn instanceof HttpURLConnection) {
			hConn = (HttpURLConnection) conn;
			responseCode = hConn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) return "";
		}

		// Read from a stream that now has readable data
		try (BufferedReader bis = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
			int i;
			while ((i = bis.read()) != -1) {
				sw.write(i);
			}
		}

		return sw.toString();
	}
}
