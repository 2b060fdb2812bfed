/*
 * Tests the smart JSP tag against a real embedded Tomcat. startTomcat runs once before all tests
 * and serves the class's temporary folder as the root web app. Each test writes its own JSP there
 * through render, fetches it over HTTP and compares the whole rendered text. Tests cover mail and
 * URL linking, target, maxLength, checkDomain, cond and the id page variable.
 */
package com.cj.smart;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class smartTagTest
{
	/**
	 * As a class rule, the folder exists before startTomcat runs and is deleted only after
	 * stopTomcat, so it can serve as the document base for every test.
	 */
	@ClassRule
	public static TemporaryFolder documentBase = new TemporaryFolder();

	/**
	 * Set once in startTomcat and shared by all tests; fetch reads the bound port from it.
	 */
	private static Tomcat tomcat;

	@BeforeClass
	public static void startTomcat() throws Exception
	{
		// Port 0 lets the connector bind any free port, so fetch asks the connector for the actual
		// port rather than assuming one.
		tomcat = tomcatLauncher.start( 0, documentBase.getRoot().getPath() );
	}

	@AfterClass
	public static void stopTomcat() throws Exception
	{
		// Stop alone leaves the connector and its resources allocated, so destroy must follow.
		tomcat.stop();
		tomcat.destroy();
	}

	private static String fetch( String path ) throws Exception
	{
		URL url = new URL( "http://localhost:" + tomcat.getConnector().getLocalPort() + "/" + path );
		try ( Scanner scanner = new Scanner( url.openStream(), "UTF-8" ) )
		{
			// The "\A" delimiter matches only at the start of input, so next() returns the whole
			// response as one token; an empty response would make next() throw.
			return scanner.useDelimiter( "\\A" ).next();
		}
	}

	// Writes a page that uses the tag library and returns what Tomcat renders of it
	private static String render( String name, String page ) throws Exception
	{
		// The directive has no trailing newline, so it renders nothing and the expected strings
		// start at the page's first character.
		String taglib = "<%@ taglib uri=\"urn:com.cj.smart\" prefix=\"x\" %>";
		// Each test passes a distinct name so its page never overwrites another test's page.
		Files.write( new File( documentBase.getRoot(), name + ".jsp" ).toPath(), ( taglib + page ).getBytes( "UTF-8" ) );
		return fetch( name + ".jsp" );
	}

	@Test
	public void linksAddressesAndUrls() throws Exception
	{
		assertEquals( "Write to <a href=\"mailto:ann.lee@localhost\">ann.lee@localhost</a>, see "
			+ "<a href=\"http://localhost:8080/a?b=&quot;c&quot;\" target=\"_self\">http://localhost:8080/a?b=\"c\"</a>, "
			+ "<a href=\"FTP://LOCALHOST/f\" target=\"_self\">FTP://LOCALHOST/f</a>; "
			+ "<a href=\"news://localhost/g\" target=\"_self\">news://localhost/g</a>! "
			+ "(<a href=\"http://localhost\" target=\"_self\">http://localhost</a>) (<a href=\"http://www.x.invalid\" target=\"_blank\">www.x.invalid</a>)",
			render( "links", "<x:smart target=\"_self\">Write to ann.lee@localhost, see http://localhost:8080/a?b=\"c\", "
				+ "FTP://LOCALHOST/f; news://localhost/g! (http://localhost)</x:smart> <x:smart checkDomain=\"false\">(www.x.invalid)</x:smart>" ) );
	}

	@Test
	public void keepsResultInPageVariable() throws Exception
	{
		String link = "<a href=\"mailto:ann@localhost\">ann@localhost</a>";
		// With id set, the tag writes nothing in place, so the brackets stay empty. Its result
		// becomes a page variable that both EL and a scriptlet can read as a String.
		assertEquals( "[]" + link + link.length(),
			render( "variable", "[<x:smart id=\"linked\">ann@localhost</x:smart>]${linked}<%= linked.length() %>" ) );
	}

	@Test
	public void shortensLongLinkTexts() throws Exception
	{
		assertEquals( "<a href=\"http://localhost/abcdef\" target=\"_blank\">http://localhos...</a> "
			+ "<a href=\"ftp://localhost\" target=\"_blank\">ftp://localhost</a> "
			+ "<a href=\"mailto:ann.lee.long@localhost\">ann.lee.long@localhost</a>",
			render( "length", "<x:smart maxLength=\"15\">http://localhost/abcdef ftp://localhost ann.lee.long@localhost</x:smart>" ) );
	}

	@Test
	public void linksOnlyResolvingHostsUnlessToldNotTo() throws Exception
	{
		String text = "ann@x.invalid http://x.invalid/ ann@localhost";
		// By default only hosts that resolve are linked, so the x.invalid ones stay plain text.
		assertEquals( "ann@x.invalid http://x.invalid/ <a href=\"mailto:ann@localhost\">ann@localhost</a>|"
			+ "<a href=\"mailto:ann@x.invalid\">ann@x.invalid</a> <a href=\"http://x.invalid/\" target=\"_blank\">http://x.invalid/</a> "
			+ "<a href=\"mailto:ann@localhost\">ann@localhost</a>",
			render( "domain", "<x:smart>" + text + "</x:smart>|<x:smart checkDomain=\"false\">" + text + "</x:smart>" ) );
	}

	@Test
	public void leavesBodyAsItIsWhenConditionIsFalse() throws Exception
	{
		assertEquals( "ann@localhost", render( "condition", "<x:smart cond=\"false\">ann@localhost</x:smart>" ) );
	}

	@Test
	public void leavesTextThatIsNoAddressOrUrl() throws Exception
	{
		// These inputs stay unlinked: a zero, non-numeric or empty port, an unresolvable host and
		// "-@localhost". An empty body renders nothing, and its id variable is an empty String of
		// length 0.
		String text = "http://localhost:0/ http://localhost:x/ http://localhost:/ http://x.invalid/ -@localhost";
		assertEquals( text + "[][0]",
			render( "rejected", "<x:smart>" + text + "</x:smart>[<x:smart>${param.none}</x:smart>]"
				+ "<x:smart id=\"nothing\">${param.none}</x:smart>[<%= nothing.length() %>]" ) );
	}

	@Test
	public void examplePageLinksTheSentText() throws Exception
	{
		Files.copy( Paths.get( "src/example/webapp/index.jsp" ), new File( documentBase.getRoot(), "index.jsp" ).toPath() );
		String page = fetch( "?text=Mail+ann%40localhost+or+see+http%3A%2F%2Flocalhost%3A8080%2Fx%2C+thanks" );
		assertEquals( "Mail <a href=\"mailto:ann@localhost\">ann@localhost</a> or see "
			+ "<a href=\"http://localhost:8080/x\" target=\"_blank\">http://localhost:8080/x</a>, thanks",
			page.substring( page.indexOf( "Mail" ) ).trim() );
	}
}
