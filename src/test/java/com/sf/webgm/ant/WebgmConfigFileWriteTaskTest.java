/*
 * Drives WebgmConfigFileWriteTask end to end and checks the XML files it rewrites. project() makes
 * an independent copy of the sample project for a test, run() configures and performs the task,
 * and the tests read the rewritten files back as UTF-8 and look for exact fragments. The cases
 * cover the tomcat and jboss layouts, the driver, URL and dialect for each database type, an
 * explicit port, and the messages of the failures the task checks for.
 */
package com.sf.webgm.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.IntrospectionHelper;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the task as Ant does, on a copy of example/project in a temporary folder.
 */
public class WebgmConfigFileWriteTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Files.walk lists a directory before its contents, so each folder exists before its files are
     * copied into it. Relativizing against the source root keeps the same layout under the new
     * folder.
     */
    private File project() throws IOException {
        File dir = tmp.newFolder();
        Path from = Paths.get("example", "project");
        try (Stream<Path> paths = Files.walk(from)) {
            // Casting the method reference to Iterable allows a for-each loop over the stream, so
            // an IOException from copy propagates directly instead of needing a wrapper inside a
            // lambda.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = dir.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        return dir;
    }

    /**
     * Defines the task in an Ant project, sets the attributes by name and performs it.
     */
    private static void run(File dir, String... attributes) {
        Project project = new Project();
        // init() loads Ant's default definitions before the custom task is registered and created
        // by its name.
        project.init();
        project.addTaskDefinition("webgmconfig", WebgmConfigFileWriteTask.class);
        Task task = project.createTask("webgmconfig");
        IntrospectionHelper helper = IntrospectionHelper.getHelper(project, task.getClass());
        // projectLocation is always set; the rest arrive as name and value pairs, so the index
        // steps by two and an odd count would fail on the missing value.
        helper.setAttribute(project, task, "projectLocation", dir.getPath());
        for (int i = 0; i < attributes.length; i += 2) {
            helper.setAttribute(project, task, attributes[i], attributes[i + 1]);
        }
        // perform() runs the task through Ant's own task lifecycle, as a build file would.
        task.perform();
    }

    private static String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static String property(String name, String value) {
        // The exact element text is matched, so attribute order and the self-closing form are
        // checked too.
        return "<property name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    private static void assertContains(String text, String... parts) {
        for (String part : parts) {
            // On failure the message shows the missing fragment followed by the whole file text.
            assertTrue(part + " in\n" + text, text.contains(part));
        }
    }

    private static void assertWebXml(File dir) throws IOException {
        // Both server layouts must write the same web.xml: projectCode as the id and display name,
        // and a resource reference named jdbc/shop-local.
        assertContains(read(dir, "web/WEB-INF/web.xml"), "id=\"shop\"",
                "<display-name>shop</display-name>", "<res-ref-name>jdbc/shop-local</res-ref-name>");
    }

    @Test
    public void tomcatBuildsAPoolInBeansXml() throws IOException {
        File dir = project();
        run(dir, "projectCode", "shop", "webServer", "tomcat", "dbType", "postgresql",
                "dbHost", "db.example", "dbName", "ORCL", "username", "u", "password", "p");
        // For tomcat the data source is a pooled bean with fixed pool settings.
        assertContains(read(dir, "web/WEB-INF/beans.xml"),
                "<bean id=\"dataSourceLocal\" class=\"org.apache.commons.dbcp.BasicDataSource\">",
                property("driverClassName", "org.postgresql.Driver"),
                property("url", "jdbc:postgresql://db.example:5432/ORCL"),
                property("username", "u"), property("password", "p"),
                property("maxActive", "3"), property("maxIdle", "2"), property("maxWait", "10000"),
                "<prop key=\"hibernate.dialect\">org.hibernate.dialect.PostgreSQLDialect</prop>");
        assertWebXml(dir);
    }

    @Test
    public void jbossRewritesDataSourceAndLooksItUp() throws IOException {
        File dir = project();
        run(dir, "projectCode", "shop", "webServer", "jboss", "dbType", "postgresql",
                "dbHost", "db.example", "dbName", "ORCL", "username", "u", "password", "p");
        // jboss writes shop-postgresql-ds.xml at the project root, its name taken from projectCode
        // and dbType.
        assertContains(read(dir, "shop-postgresql-ds.xml"), "<jndi-name>jdbc/shop-local</jndi-name>",
                "<connection-url>jdbc:postgresql://db.example:5432/ORCL</connection-url>",
                "<user-name>u</user-name>", "<password>p</password>");
        assertContains(read(dir, "web/WEB-INF/jboss-web.xml"), "<context-root>shop</context-root>",
                "<res-ref-name>jdbc/shop-local</res-ref-name>", "<jndi-name>java:jdbc/shop-local</jndi-name>");
        // Here beans.xml looks the data source up through JNDI instead of building a pool.
        assertContains(read(dir, "web/WEB-INF/beans.xml"),
                "class=\"org.springframework.jndi.JndiObjectFactoryBean\"",
                property("jndiName", "jdbc/shop-local"), property("resourceRef", "true"));
        assertWebXml(dir);
    }

    @Test
    public void eachDatabaseTypeWritesItsDriverUrlAndDialect() throws IOException {
        // Columns are dbType, driver class, expected URL and dialect suffix. Each URL shows that
        // type's default port, and oracle11g expects Oracle10gDialect.
        String[][] types = {
            { "postgresql", "org.postgresql.Driver", "jdbc:postgresql://db.example:5432/ORCL", "PostgreSQLDialect" },
            { "oracle9i", "oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@db.example:1521:ORCL", "Oracle9iDialect" },
            { "oracle10g", "oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@db.example:1521:ORCL", "Oracle10gDialect" },
            { "oracle11g", "oracle.jdbc.driver.OracleDriver", "jdbc:oracle:thin:@db.example:1521:ORCL", "Oracle10gDialect" },
            { "mysql", "com.mysql.jdbc.Driver", "jdbc:mysql://db.example:3306/ORCL", "MySQLDialect" },
            { "sqlserver", "com.microsoft.jdbc.sqlserver.SQLServerDriver",
                "jdbc:microsoft:sqlserver://db.example:1433;DatabaseName=ORCL", "SQLServerDialect" },
        };
        // A single copy serves every run, so each run must overwrite the beans.xml left by the one
        // before.
        File dir = project();
        for (String[] type : types) {
            run(dir, "projectCode", "shop", "webServer", "jboss_web", "dbType", type[0],
                    "dbHost", "db.example", "dbName", "ORCL");
            assertContains(read(dir, "web/WEB-INF/beans.xml"), property("driverClassName", type[1]),
                    property("url", type[2]), "<prop key=\"hibernate.dialect\">org.hibernate.dialect."
                    + type[3] + "</prop>");
        }
        // An explicit dbPort of 3307 replaces the MySQL default of 3306 in the URL.
        run(dir, "projectCode", "shop", "webServer", "tomcat", "dbType", "mysql",
                "dbHost", "db.example", "dbName", "ORCL", "dbPort", "3307");
        assertContains(read(dir, "web/WEB-INF/beans.xml"), property("url", "jdbc:mysql://db.example:3307/ORCL"));
    }

    @Test
    public void checkedErrorsFailTheBuild() throws IOException {
        File dir = project();
        // An unknown value fails with a message naming it and listing the accepted values in the
        // order shown.
        assertContains(assertThrows(BuildException.class, () -> run(dir, "webServer", "weblogic")).getMessage(),
                "weblogic", "[JBOSS, TOMCAT, JBOSS_WEB]");
        assertContains(assertThrows(BuildException.class, () -> run(dir, "dbType", "db2")).getMessage(),
                "db2", "[POSTGRESQL, ORACLE9I, ORACLE10G, ORACLE11G, MYSQL, SQLSERVER]");
        // Valid server and database settings without projectCode must still fail on that check.
        assertEquals("The projectCode is required.", assertThrows(BuildException.class,
                () -> run(dir, "webServer", "tomcat", "dbType", "mysql")).getMessage());
        // jboss with mysql is expected to fail while rewriting the data source file.
        assertEquals("Rewrite xx-ds.xml failed.", assertThrows(BuildException.class,
                () -> run(dir, "projectCode", "shop", "webServer", "jboss", "dbType", "mysql")).getMessage());
        // Deleting jboss-web.xml makes a postgresql run fail at that later step, with its own
        // message.
        Files.delete(new File(dir, "web/WEB-INF/jboss-web.xml").toPath());
        assertEquals("Rewrite jboss-web.xml failed.", assertThrows(BuildException.class,
                () -> run(dir, "projectCode", "shop", "webServer", "jboss", "dbType", "postgresql")).getMessage());
    }
}
