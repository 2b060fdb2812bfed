package com.cj.smart;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

// Starts embedded Tomcat 9 with a web app; main serves the example page, the tests their own pages
public class tomcatLauncher
{
	public static Tomcat start( int port, String documentBase ) throws Exception
	{
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir( new File( "target/tomcat" ).getAbsolutePath() );
		tomcat.setPort( port );
		tomcat.getConnector();
		Context context = tomcat.addWebapp( "", new File( documentBase ).getAbsolutePath() );
		context.setParentClassLoader( tomcatLauncher.class.getClassLoader() );
		tomcat.start();
		return tomcat;
	}

	public static void main( String[] arguments ) throws Exception
	{
		start( 8080, "src/example/webapp" ).getServer().await();
	}
}
