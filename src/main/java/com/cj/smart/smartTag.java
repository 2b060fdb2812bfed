/*
 * JSP body tag that takes its evaluated body text, optionally turns e-mail addresses and web
 * addresses in it into HTML links, and then either prints the result to the enclosing writer or
 * stores it as a page-scope attribute named by id. doAfterBody drives the work: prepareString
 * scans the text once and, on each '@', 'w'/'W' or ':', asks the is* helpers to find where a
 * candidate starts and ends, copying unmatched text through unchanged. When checkDomain is true
 * the helpers accept a host only if InetAddress resolves it, so each candidate can cost a name
 * lookup. doEndTag and release reset the attribute fields to their defaults.
 */
package com.cj.smart;

import java.net.InetAddress;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class smartTag extends BodyTagSupport 
{
	/**
	 * Context passed in by the container; doAfterBody uses it to set the page-scope attribute.
	 */
	PageContext pageContext;

	/**
	 * Name of the page attribute that receives the result; when null the result is printed in
	 * place.
	 */
	private String id = null;
    private String target = "_blank";
	/**
	 * When true, a host is linked only if it resolves.
	 */
	private boolean checkDomain = true;
	/**
	 * Display length limit for web links; zero or less means no limit.
	 */
	private int maxLength = 0;
	/**
	 * When false the body text passes through unchanged.
	 */
	private boolean cond = true;

	public void setCond( boolean b )
	{
		cond = b;
	}

	public boolean getCond()
	{
		return cond;
	}

	public void setMaxLength( int i )
	{
		maxLength = i;
	}

	public int getMaxLength()
	{
		return maxLength;
	}

	public void setId( String s )
	{
		id = s;
	}

	public String getId()
	{
		return id;
	}

	public void setTarget( String s )
	{
		target = s;
	}

	public String getTarget()
	{
		return target;
	}

	public void setCheckDomain( boolean b )
	{
		checkDomain = b;
	}

	public boolean getCheckDomain()
	{
		return checkDomain;
	}

	public void setPageContext( PageContext p )
	{
		pageContext = p;
	}

	public int doAfterBody() throws JspException
	{
		String s;
		BodyContent b = getBodyContent();

		// A missing body or a null body string is treated as empty text.
		if ( b == null )
		{
			s = "";
		}
		else
		{
			s = b.getString();
			if ( s == null ) s = "";
			b.clearBody();
		}

		if ( cond ) s = prepareString( s );

		if ( id != null )
		{
			pageContext.setAttribute( id, s, PageContext.PAGE_SCOPE );
		}
		else try
		{
			b.getEnclosingWriter().print( s );
		}
		catch ( Exception ee )
		{
			throw new JspException( "Could not save body" );
		}

		// SKIP_BODY stops the body from being evaluated again, so the processing runs once per tag
		// use.
		return SKIP_BODY;
	}

    public int doEndTag() throws JspException
	{
        dropData();
        return  EVAL_PAGE;
    }

    public void release()
	{
        dropData();
    }

    /**
     * Puts each attribute back to its field's starting value, so a reused handler instance does
     * not carry settings from its previous use.
     */
    private void dropData()
	{
		id = null;
        target = "_blank";
		checkDomain = true;
		maxLength = 0;
		cond = true;
    }

	// Wraps e-mail addresses and URLs found in the text into links
	private String prepareString( String s )
	{
		// n is the scan position and last the start of text not yet copied into result.
		int n = 0, last = 0, userStart, domainEnd, wwwEnd, protocolStart, urlEnd;
		char ch;
		StringBuffer result = new StringBuffer("");

		while ( n < s.length() )
		{
			ch = Character.toUpperCase(s.charAt(n));

			if ( ch == '@' )
			{
				// The user name is read backwards from just before the '@' but never before last,
				// so text already turned into a link is not reused.
				userStart = isUserName( s, n-1, last );
				if ( userStart < 0 )
				{
					n++;
					continue;
				}

				domainEnd = isDomain( s, n + 1 );
				if ( domainEnd < 0 )
				{
					n++;
					continue;
				}

				if ( last != userStart )
				{
					result.append( s.substring( last, userStart ) );
				}

				// Unlike the web cases, the address is neither passed through makeUrl nor given a
				// target.
				result.append("<a href=\"mailto:").append( s.substring(userStart,domainEnd) ).append("\">").append( s.substring(userStart,domainEnd) ).append("</a>");
				// Scanning resumes after the match, and last moves with it so the next plain-text
				// copy starts there.
				n = domainEnd;
				last = n;
			}
			else if ( ch == 'W' )
			{
				// isWWW reads the three characters after this one, so four must remain from n;
				// with length 10, n may be at most 6.
				if ( n + 4 > s.length() )
				{
					n++;
					continue;
				}

				wwwEnd = isWWW( s, n + 1 );
				if ( wwwEnd < 0 )
				{
					n++;
					continue;
				}

				if ( last != n )
				{
					result.append( s.substring( last, n ) );
				}

				result.append("<a href=\"http://").append( quoteAttr(s.substring(n,wwwEnd)) )
					  .append("\" target=\"").append( target ).append("\">")
					  .append( makeUrl(s.substring(n,wwwEnd)) )
					  .append("</a>");
				n = wwwEnd;
				last = n;
			}
			else if ( ch == ':' )
			{
				// For ':' the scheme name is read backwards; only http, https, ftp and news, in
				// any case, are accepted.
				protocolStart = isProtocol( s, n-1, last );
				if ( protocolStart < 0 )
				{
					n++;
					continue;
				}

				urlEnd = isUrl( s, n+1 );
				if ( urlEnd < 0 )
				{
					n++;
					continue;
				}

				if ( last != protocolStart )
				{
					result.append( s.substring( last, protocolStart ) );
				}

                result.append("<a href=\"").append( quoteAttr(s.substring(protocolStart,urlEnd)) )
					  .append("\" target=\"").append( target ).append("\">")
					  .append( makeUrl(s.substring(protocolStart,urlEnd)) )
					  .append("</a>");
				n = urlEnd;
				last = n;
			}
			else n++;
		}

		if ( last < s.length() )
		{
			result.append( s.substring( last ) );
		}

		return result.toString();
	}

	/**
	 * Collects letters, digits, '_' and '-' leftwards from pos, stopping at another character or
	 * below prevpos, and returns where that word starts if it is an accepted scheme. The n++
	 * undoes the step past the first rejected character.
	 */
	private int isProtocol( String s, int pos, int prevpos )
	{
		char ch;
		int n = pos;

		if ( n < 0 || n < prevpos ) return -1;

		StringBuffer result = new StringBuffer("");
		for ( ; n >= 0 && n >= prevpos; n-- )
		{
			ch = s.charAt(n);
			if ( !validChar(ch) ) break;
			result.insert(0,ch);
		}
		String r = result.toString().toUpperCase();
		n++;

		if ( r.equals("HTTP") ) return n;
		if ( r.equals("HTTPS") ) return n;
		if ( r.equals("FTP") ) return n;
		if ( r.equals("NEWS") ) return n;

		return -1;
	}

	/**
	 * Returns the start index of the user name ending at pos, or -1. The buffer is built in
	 * reverse, so endsWith tests the leftmost character: for "a -bob@x" with pos 5 the scan stops
	 * at the space (n=1), r is "bob-", n becomes 2 and the result is 3.
	 */
	private int isUserName( String s, int pos, int prevpos )
	{
		char ch, prev = ' ';
		int n = pos;

		if ( n < 0 || n < prevpos ) return -1;

		StringBuffer result = new StringBuffer("");
		for ( ; n >= 0 && n >= prevpos; n-- )
		{
			ch = s.charAt(n);
			if ( ch == '.' )
			{
				if ( prev != '.' )
				{
					result.append(ch);
					prev = '.';
				}
				else break;
			}
			else if ( validChar(ch) )
			{
				result.append(ch);
				prev = ch;
			}
			else break;
		}

		if ( result.length() == 0 ) return -1;
		String r = result.toString();
		if ( r.equals("-") || r.equals("_") ) return -1;

		if ( r.endsWith("-") || r.endsWith("_") ) n++;

		return n + 1;
	}

	/**
	 * Returns the exclusive end of a domain starting at pos, or -1. A dot is accepted only after a
	 * name character; for "x.org, hi" from pos 0 the comma ends it at 5.
	 */
	private int isDomain( String s, int pos )
	{
		char ch;
		char prev = ' ';
		int n = pos;

		if ( n > s.length() ) return -1;

		StringBuffer result = new StringBuffer("");
		for ( ; n < s.length(); n++ )
		{
			ch = s.charAt(n);
			if ( ch == '.' )
			{
				if ( prev != ' ' && prev != '.' )
				{
					result.append(ch);
					prev = '.';
				}
				else break;
			}
			else if ( validChar(ch) )
			{
				result.append(ch);
				prev = ch;
			}
			else break;
		}

		String domain = result.toString();
		if ( domain.length() == 0 ) return -1;

		// For "x.org." the sentence-ending dot is dropped and the end moves back from 6 to 5.
		if ( domain.endsWith(".") )
		{
			domain = domain.substring( 0, domain.length() - 1 );
			n--;
		}

		if ( checkDomain )
		{
			try
			{
				// getByName performs a name lookup; an unknown host raises an exception, which
				// counts as no match.
				if ( InetAddress.getByName(domain) != null ) return n;
				else return -1;
			}
			catch ( Exception e )
			{
				return -1;
			}
		}
		else return n;
	}

	/**
	 * pos is just after the leading 'w'. The candidate runs to whitespace or '<'; one trailing
	 * punctuation mark is dropped, then query, path and a valid port are stripped so only the host
	 * is checked. Returns the exclusive end of the whole link text.
	 */
	private int isWWW( String s, int pos )
	{
		char ch;
		int n = pos;

		// Relies on prepareString having checked that three characters remain from pos.
		if ( !s.substring( pos, pos + 3 ).toUpperCase().startsWith( "WW." ) )
		{
			return -1;
		}

		StringBuffer result = new StringBuffer("");
		for ( ; n < s.length(); n++ )
		{
			ch = s.charAt(n);
			if ( ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '<' ) break;
			result.append(ch);
		}

		if ( result.length() == 0 ) return -1;

		String url = result.toString();

		if ( endsDelimeter( url ) )
		{
			url = url.substring( 0, url.length() - 1 );
			n--;
		}

		int p = url.indexOf("?");
		if ( p > 0 ) url = url.substring( 0, p );

		p = url.indexOf("/");
		if ( p > 0 ) url = url.substring( 0, p );

		p = url.indexOf(":");
		if ( p > 0 )
		{
			// A colon with nothing after it, or a port that is not a positive integer, rejects the
			// whole candidate.
			if ( p == url.length() - 1 ) return -1;
			else if ( !validPort(url.substring(p + 1)) ) return -1;

			url = url.substring( 0, p );
		}

		// The scan began after the first 'w', so it is put back to form the host name.
		url = "w" + url;

		if ( checkDomain )
		{
			try
			{
				if ( InetAddress.getByName(url) != null ) return n;
				else return -1;
			}
			catch ( Exception e )
			{
				return -1;
			}
		}
		else return n;
	}

	/**
	 * pos is just after the ':' and must start "//"; trimming and host check match isWWW.
	 */
	private int isUrl( String s, int pos )
	{
		char ch;
		int n = pos;

		if ( pos + 1 >= s.length() ) return -1;
		if ( s.charAt(pos) != '/' ) return -1;
		if ( s.charAt(pos+1) != '/' ) return -1;

		StringBuffer result = new StringBuffer("");
		for ( ; n < s.length(); n++ )
		{
			ch = s.charAt(n);
			if ( ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r' || ch == '<' ) break;
			result.append(ch);
		}

		// Needs "//" plus at least two characters, so "//a" is rejected.
		if ( result.length() < 4 ) return -1;

		String url = result.toString().substring(2);

		if ( endsDelimeter( url ) )
		{
			url = url.substring( 0, url.length() - 1 );
			n--;
		}

		int p = url.indexOf("?");
		if ( p > 0 ) url = url.substring( 0, p );

		p = url.indexOf("/");
		if ( p > 0 ) url = url.substring( 0, p );

		p = url.indexOf(":");
		if ( p > 0 )
		{
			if ( p == url.length() - 1 ) return -1;
			else if ( !validPort(url.substring(p + 1)) ) return -1;

			url = url.substring( 0, p );
		}

		if ( checkDomain )
		{
			try
			{
				if ( InetAddress.getByName(url) != null ) return n;
				else return -1;
			}
			catch ( Exception e )
			{
				return -1;
			}
		}
		else return n;
	}

	/**
	 * Only text parsing as an int above zero passes; "0", "-1" and "80a" give false.
	 */
	private boolean validPort( String s )
	{
		int n;

		try
		{
			n = Integer.parseInt(s);
			if ( n <= 0 ) return false;
			else return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	/**
	 * Requires a non-empty string; both callers ensure one.
	 */
	private boolean endsDelimeter( String s )
	{
		char ch = s.charAt(s.length()-1);
		if ( ch == '.' ||
			 ch == ',' ||
			 ch == '-' ||
			 ch == ';' ||
			 ch == ':' ||
			 ch == '(' ||
			 ch == ')' ||
			 ch == '!' ) return true;
		else return false;
	}

	private boolean validChar( char ch )
	{
		if ( Character.isLetterOrDigit(ch) ) return true;
		else if ( ch == '_' || ch == '-' ) return true;
		else return false;
	}

	/**
	 * Only double quotes are escaped, so the value cannot close the href attribute early.
	 */
	private String quoteAttr( String s )
	{
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < s.length(); i++ )
		{
			char ch = s.charAt(i);
			if ( ch == '"' ) sb.append("&quot;");
			else sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * With maxLength 10 a 25-character URL shows its first 10 characters and "..."; only the
	 * visible text is shortened.
	 */
	private String makeUrl( String s )
	{
		if ( maxLength <= 0 )
		{
			return s;
		}

		if ( s.length() <= maxLength ) return s;

		return s.substring( 0, maxLength ) + "...";
	}
}
