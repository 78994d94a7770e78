/*
 * Builds the opening of an XHTML page for a subtitles file. The page has a title naming the
 * document and the audio file, followed by notice paragraphs that say under which name to save the
 * file and next to which audio file.
 */
package com.valvatra.WorkAudioBook.layout;

import com.valvatra.WorkAudioBook.util.FileUtils;

public final class HtmlExporter {

	public static String buildDocument(String title, String audioFileName,
	    String subtitleFileName) {
		String template =
		    "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n"
		        + "<html xmlns=\"http://www.w3.org/1999/xhtml\">\r\n"
		        + "<head>\r\n"
		        + "    <title>%1$s - Subtitles for \"%2$s\"</title>\r\n"
		        + "    <style type=\"text/css\"> h1, h2, h3, h4, h5, h6 { text-align: center; } </style>\r\n"
		        + "</head>\r\n"
		        + "<body>\r\n"
		        + "<p style=\"background-color: #FFE330; padding: 12px; margin-bottom: 0px;\">Subtitles file for <a href=\"http://www.player.example/\" target=\"_blank\">WorkAudioBook audiobook player \u00bb</a>\r\n"
		        + "<p style=\"background-color: #D1F0FF; padding: 12px; margin-top: 0px;\">This is a subtitles file for \"<b>%2$s</b>\".<br/>\r\n"
		        + "To use it, you need to save this file as \"<b>%3$s</b>\" into a folder where \"<b>%2$s</b>\" is stored.<br/>\r\n"
		        + "Then use WorkAudioBook to open MP3 file.\r\n";
		// %1$s is the title, %2$s the audio file name and %3$s the subtitle file name; both names
		// go through FileUtils.getFileName, and all three are escaped. The result ends after the
		// begin marker, with body and html still open.
		return String.format(template, escapeHtml(title),
		        escapeHtml(FileUtils.getFileName(audioFileName)),
		        escapeHtml(FileUtils.getFileName(subtitleFileName)))
		        + "\r\n<p><strong>[BEGIN OF SUBTITLES]</strong></p>\r\n\r\n";
	}

	/**
	 * Ampersand is replaced first, so the &lt; entities added afterwards are not escaped a second
	 * time; > and quotes are left unchanged.
	 */
	private static String escapeHtml(String str) {
		return str.replace("&", "&amp;").replace("<", "&lt;");
	}

}
