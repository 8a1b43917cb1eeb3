/*
 * Runs a local portal for trying the sample portlets by hand. It takes Pluto's driver
 * configuration out of the Pluto war, rewrites the default page, and serves the rewritten copy in
 * place of the packed one. Every working file lives under target, and the main thread then waits
 * on the server until it stops.
 */
package message.portlets;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.FileResourceSet;
import org.apache.catalina.webresources.StandardRoot;

/**
 * Starts Apache Pluto in an embedded Tomcat on localhost:8080, with the
 * sample portlet application as "mvn package" builds it and a portal page,
 * the default one, that holds both sample portlets.
 */
public class Portal {
    static final String CONFIG = "WEB-INF/pluto-portal-driver-config.xml";

    public static void main(String[] args) throws Exception {
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
        File target = new File("target").getAbsoluteFile();

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(target, "tomcat").getPath());
        new File(target, "tomcat/webapps").mkdirs();
        tomcat.setPort(8080);
        tomcat.getConnector();
        // the portlet API and Pluto's shared jars come from the test class path
        tomcat.getServer().setParentClassLoader(Portal.class.getClassLoader());
        tomcat.addUser("pluto", "pluto");
        tomcat.addRole("pluto", "pluto");

        File war = new File(target, "dependency/pluto.war");
        String config;
        try (ZipFile zip = new ZipFile(war)) {
            // Reads the configuration entry out of the war as UTF-8 text.
            config = new String(zip.getInputStream(zip.getEntry(CONFIG)).readAllBytes(), StandardCharsets.UTF_8);
        }
        File books = new File(target, "pluto-portal-driver-config.xml");
        // Only the first render-config opening tag is replaced: its default becomes Books, and a
        // Books page holding both portlets is inserted straight after it.
        Files.write(books.toPath(), config.replaceFirst("<render-config default=\"[^\"]*\">",
            "<render-config default=\"Books\">\n"
            + "    <page name=\"Books\" uri=\"/WEB-INF/themes/pluto-default-theme.jsp\">\n"
            + "      <portlet context=\"/portlet-messaging\" name=\"ListingPortlet\"/>\n"
            + "      <portlet context=\"/portlet-messaging\" name=\"AuthorDetailsPortlet\"/>\n"
            + "    </page>").getBytes(StandardCharsets.UTF_8));

        Context pluto = tomcat.addWebapp("/pluto", war.getPath());
        WebResourceRoot resources = new StandardRoot(pluto);
        // Tomcat checks pre-resources before the war's own content, so the webapp sees the
        // rewritten file at the configuration path.
        resources.addPreResources(new FileResourceSet(resources, "/" + CONFIG, books.getPath(), "/"));
        pluto.setResources(resources);

        // Expects the unpacked application directory under target.
        tomcat.addWebapp("/portlet-messaging", new File(target, "portlet-messaging-1.0").getPath());
        tomcat.start();
        System.out.println("Portal at http://localhost:8080/pluto/portal (login pluto, password pluto); Ctrl-C stops it");
        // Blocks until the server is shut down.
        tomcat.getServer().await();
    }
}
