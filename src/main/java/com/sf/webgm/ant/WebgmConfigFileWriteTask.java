/*
 * Ant task that rewrites a web project's XML deployment files so they use one database and one
 * server setup. Ant fills the fields through the setters, and execute checks that webServer,
 * dbType, projectLocation and projectCode are set. TOMCAT and JBOSS_WEB put a pooled DataSource
 * into beans.xml and update web.xml. JBOSS updates the -ds.xml file and jboss-web.xml, switches
 * beans.xml to a JNDI lookup and updates web.xml. Each rewrite reads a file with OperatorUtil,
 * parses it with parseXml, edits the tree and writes it back to the same path.
 */
package com.sf.webgm.ant;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * This Ant Task help to write <b>{projectCode}-{dbType}-ds.xml</b> or
 * <b>web.xml</b> or <b>jboss-web.xml</b> or <b>beans.xml</b> file
 */
public class WebgmConfigFileWriteTask extends Task {
	
    /**
     * Project root: the web files are read under its web/WEB-INF folder, and the JBoss -ds.xml
     * file is read directly inside it.
     */
    private String projectLocation;
    
    /**
     * Used as the web.xml id and display name, the jboss-web.xml context root, the -ds.xml name
     * prefix and the middle of the JNDI name; for example, demo gives jdbc/demo-local.
     */
    private String projectCode;
	
	/**
	 * Chosen by setWebServer: JBOSS takes the JNDI branch in execute, and the other two take the
	 * local DataSource branch.
	 */
	private enum WebServer {
		JBOSS, TOMCAT, JBOSS_WEB
	}

	/**
	 * Per-database JDBC driver class, connection URL and Hibernate dialect; the lower-cased
	 * constant name also forms the JBoss -ds.xml file name.
	 */
	private enum DBType {
		POSTGRESQL {
			@Override
			public String getDriverClass() {
				return "org.postgresql.Driver";
			}

			@Override
			public String getConnUrl(String host, String sid, Integer port) {
				port = port == null ? 5432 : port;
				return "jdbc:postgresql://" + host + ":" + port + "/" + sid;
			}

			@Override
			public String getDialect() {
				return "org.hibernate.dialect.PostgreSQLDialect";
			}
		},
		ORACLE9I {
			@Override
			public String getDriverClass() {
				return "oracle.jdbc.driver.OracleDriver";
			}

			@Override
			public String getConnUrl(String host, String sid, Integer port) {
				// With host db1, sid orcl and no port this gives jdbc:oracle:thin:@db1:1521:orcl,
				// with the SID after a colon instead of a slash.
				port = port == null ? 1521 : port;
				return "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
			}

			@Override
			public String getDialect() {
				return "org.hibernate.dialect.Oracle9iDialect";
			}
		},
		ORACLE10G {
			@Override
			public String getDriverClass() {
				return "oracle.jdbc.driver.OracleDriver";
			}

			@Override
			public String getConnUrl(String host, String sid, Integer port) {
				port = port == null ? 1521 : port;
				return "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
			}

			@Override
			public String getDialect() {
				return "org.hibernate.dialect.Oracle10gDialect";
			}
		},
		ORACLE11G {
			@Override
			public String getDriverClass() {
				return "oracle.jdbc.driver.OracleDriver";
			}

			@Override
			public String getConnUrl(String host, String sid, Integer port) {
				port = port == null ? 1521 : port;
				return "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
			}

			@Override
			public String getDialect() {
				return "org.hibernate.dialect.Oracle10gDialect";
			}
		},
		MYSQL {
			@Override
			public String getDriverClass() {
				return "com.mysql.jdbc.Driver";
			}

			@Override
			public String getConnUrl(String host, String sid, Integer port) {
				port = port == null ? 3306 : port;
				return "jdbc:mysql://" + host + ":" + port + "/" + sid;
			}

			@Override
			public String getDialect() {
				return "org.hibernate.dialect.MySQLDialect";
			}
		},
		SQLSERVER {
			@Override
			public String getDriverClass() {
				return "com.microsoft.jdbc.sqlserver.SQLServerDriver";
			}

			@Override
			public String getConnUrl(String host, String sid, Integer port) {
				port = port == null ? 1433 : port;
				return "jdbc:microsoft:sqlserver://" + host + ":" + port + ";DatabaseName=" + sid;
			}

			@Override
			public String getDialect() {
				return "org.hibernate.dialect.SQLServerDialect";
			}
		};
		/**
		 * Get the jdbc driver class name
		 * @return driver class name
		 */
		public abstract String getDriverClass();

		/**
		 * Get the database connection url
		 * @param host
		 *            the database server host
		 * @param sid
		 *            the database sid
		 * @param port
		 *            the database server port
		 * @return database connection url
		 */
		public abstract String getConnUrl(String host, String sid, Integer port);

		/**
		 * Get the hibernate dialect class name
		 * @return dialect class name
		 */
		public abstract String getDialect();
	}

	/**
	 * Connection settings written into the files; the string defaults are used when the build
	 * leaves them unset, and a null dbPort lets DBType choose the port.
	 */
	private String dbHost = "yourhost";
	private Integer dbPort = null;
	private String dbName = "dbNameOrSID";
	private String username = "username";
	private String password = "password";
	private WebServer webServer = null;
	private DBType dbType = null;

	public void setProjectLocation(String projectLocation) {
		this.projectLocation = projectLocation;
	}
	
	public void setProjectCode(String projectCode) {
        this.projectCode = projectCode;
    }

	/**
	 * Matching ignores case, so jboss_web selects JBOSS_WEB; an unknown value, or a null whose
	 * toUpperCase throws, becomes a BuildException listing the valid names.
	 */
	public void setWebServer(String webServer) {
		try {
			this.webServer = WebServer.valueOf(webServer.toUpperCase());
		} catch (Exception e) {
			throw new BuildException("The webServer value is not valid : "
					+ webServer + ", options are "
					+ Arrays.toString(WebServer.values()));
		}
	}

	/**
	 * Uses the same case-insensitive match as setWebServer, so oracle10g selects ORACLE10G.
	 */
	public void setDbType(String dbType) {
		try {
			this.dbType = DBType.valueOf(dbType.toUpperCase());
		} catch (Exception e) {
			throw new BuildException("The dbType value is not valid : "
					+ dbType + ", options are "
					+ Arrays.toString(DBType.values()));
		}
	}
	
	public void setDbHost(String dbHost) {
        this.dbHost = dbHost;
    }

    public void setDbPort(Integer dbPort) {
        this.dbPort = dbPort;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    
	/**
	 * The required values are checked first, so no file is touched when one of them is missing.
	 */
	@Override
	public void execute() throws BuildException {
		if (null == webServer) {
			throw new BuildException("The webServer is required.");
		}
		if (null == dbType) {
			throw new BuildException("The dbType is required.");
		}
		if (null == projectLocation) {
		    throw new BuildException("The projectLocation is required.");
		}
		if (null == projectCode) {
            throw new BuildException("The projectCode is required.");
        }
		
		// The rewrites read separate files, but a failure stops the run: files rewritten before it
		// keep their changes, and later ones are not written.
		if (webServer == WebServer.TOMCAT || webServer == WebServer.JBOSS_WEB) {
			// Any exception from a step, including a BuildException for a missing file, is
			// replaced by a BuildException that names the file.
			try {
				rewriteBeansXml(true);
				System.out.println("Rewrote beans.xml.");
			} catch (Exception e) {
				e.printStackTrace();
				throw new BuildException("Rewrite beans.xml failed.");
			}

			try {
			    rewriteWebXml();
				System.out.println("Rewrote web.xml.");
			} catch (Exception e) {
				e.printStackTrace();
				throw new BuildException("Rewrite web.xml failed.");
			}
		} else if (webServer == WebServer.JBOSS) {
			try {
			    rewriteJbossDataSourceXml();
				System.out.println("Rewrote xx-ds.xml.");
			} catch (Exception e) {
				e.printStackTrace();
				throw new BuildException("Rewrite xx-ds.xml failed.");
			}

			try {
			    rewriteJbossWebXml();
				System.out.println("Rewrote jboss-web.xml.");
			} catch (Exception e) {
				e.printStackTrace();
				throw new BuildException("Rewrite jboss-web.xml failed.");
			}

			try {
				// false makes dataSourceLocal a JNDI lookup of the same jdbc/{projectCode}-local
				// name that is written into the -ds.xml file.
				rewriteBeansXml(false);
				System.out.println("Rewrote beans.xml.");
			} catch (Exception e) {
				throw new BuildException("Rewrite beans.xml failed.");
			}

			try {
			    rewriteWebXml();
				System.out.println("Rewrote web.xml.");
			} catch (Exception e) {
				e.printStackTrace();
				throw new BuildException("Rewrite web.xml failed.");
			}
		}
	}

	/**
	 * Parses from a String, so the byte order mark that readConfig strips never reaches the
	 * parser. A SAXException from setFeature is wrapped, so callers deal only with
	 * DocumentException.
	 */
	private static Document parseXml(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// keep external entities and DTDs out of the parsed config files
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(xml));
	}

	private void rewriteWebXml() throws DocumentException, IOException {
	    File webDestFolder = new File(projectLocation + File.separator + "web");
        String projectJdbcName = "jdbc/" + projectCode + "-local";
        String webFile = webDestFolder.getAbsolutePath() + File.separator + "WEB-INF"
                + File.separator + "web.xml";
	    // A missing web.xml (readConfig returns null) or a missing id, display-name or
	    // resource-ref/res-ref-name ends in a NullPointerException, which execute reports as a
	    // failed web.xml rewrite.
	    Document doc = parseXml(OperatorUtil.readConfig(webFile));
	    doc.getRootElement().attribute("id").setText(projectCode);
	    doc.getRootElement().element("display-name").setText(projectCode);
	    Element resElement = doc.getRootElement().element("resource-ref");
	    resElement.element("res-ref-name").setText(projectJdbcName);
	    OperatorUtil.writeConfig(webFile, doc);
	}
	
	/**
	 * With containsDS true, builds a pooled commons-dbcp DataSource from the connection fields;
	 * with false, makes dataSourceLocal a JNDI lookup. In both cases the session factory's
	 * hibernate.dialect is set from dbType.
	 */
	private void rewriteBeansXml(boolean containsDS) throws DocumentException,
			IOException {
	    File webDestFolder = new File(projectLocation + File.separator + "web");
        String projectJdbcName = "jdbc/" + projectCode + "-local";
		String dialect = dbType.getDialect();
		String beanFile = webDestFolder.getAbsolutePath() + File.separator + "WEB-INF"
                + File.separator + "beans.xml";
		Document doc = parseXml(OperatorUtil.readConfig(beanFile));
		// Only the bean elements directly under the root are visited, and each needs an id
		// attribute, or getText on the null attribute throws.
		List<Element> beans = doc.getRootElement().elements("bean");
		for (Element beanElement : beans) {
			String beanId = beanElement.attribute("id").getText();
			if (beanId.equals("dataSourceLocal")) {
				if (containsDS) {
					beanElement
							.attribute("class")
							.setText(
									"org.apache.commons.dbcp.BasicDataSource");
					// clearContent drops the existing properties, so the list built below replaces
					// them instead of being added to them.
					beanElement.clearContent();
					Element element = beanElement.addElement("property");
					element.addAttribute("name", "driverClassName");
					element.addAttribute("value", dbType.getDriverClass());

					element = beanElement.addElement("property");
					element.addAttribute("name", "url");
					element.addAttribute("value", dbType.getConnUrl(dbHost,
							dbName, dbPort));

					element = beanElement.addElement("property");
					element.addAttribute("name", "username");
					element.addAttribute("value", username);

					element = beanElement.addElement("property");
					element.addAttribute("name", "password");
					element.addAttribute("value", password);

					// Fixed pool limits: at most 3 active and 2 idle connections, and a wait of up
					// to 10000 ms for a free one.
					element = beanElement.addElement("property");
					element.addAttribute("name", "maxActive");
					element.addAttribute("value", "3");

					element = beanElement.addElement("property");
					element.addAttribute("name", "maxIdle");
					element.addAttribute("value", "2");

					element = beanElement.addElement("property");
					element.addAttribute("name", "maxWait");
					element.addAttribute("value", "10000");
				} else {
					beanElement
							.attribute("class")
							.setText(
									"org.springframework.jndi.JndiObjectFactoryBean");
					beanElement.clearContent();
					Element element = beanElement.addElement("property");
					element.addAttribute("name", "jndiName");
					element.addAttribute("value", projectJdbcName);

					// With resourceRef true, Spring adds the java:comp/env/ prefix to a name that
					// has none, so jdbc/demo-local is looked up in the component environment.
					element = beanElement.addElement("property");
					element.addAttribute("name", "resourceRef");
					element.addAttribute("value", "true");
				}
			} else if (beanId.equals("localSessionFactory")) {
				List<Element> properties = beanElement.elements("property");
				for (Element propElement : properties) {
					// Only the first hibernateProperties property, and within it the first
					// hibernate.dialect prop, is changed, because both loops stop at their match.
					if (propElement.attribute("name").getText().equals(
							"hibernateProperties")) {
						Element props = propElement.element("props");
						List<Element> ps = props.elements("prop");
						for (Element pe : ps) {
							if ("hibernate.dialect".equals(pe
									.attribute("key").getText())) {
								pe.setText(dialect);
								break;
							}
						}
						break;
					}
				}
			}
		}
		OperatorUtil.writeConfig(beanFile, doc);
	}

	private void rewriteJbossWebXml() throws DocumentException, IOException {
	    File webDestFolder = new File(projectLocation + File.separator + "web");
        String projectJdbcName = "jdbc/" + projectCode + "-local";

        File jbossWebFile = new File(webDestFolder.getAbsolutePath()
                + "/WEB-INF/jboss-web.xml");
		// A missing file is reported before reading, because readConfig would return null; execute
		// still replaces this message with its own.
		if (!jbossWebFile.isFile() || !jbossWebFile.exists()) {
			throw new BuildException("The " + jbossWebFile.getAbsolutePath()
					+ " file does not exist.");
		}
		
		Document doc = parseXml(OperatorUtil.readConfig(jbossWebFile.getAbsolutePath()));
		doc.getRootElement().element("context-root").setText(projectCode);
		Element resElement = doc.getRootElement().element("resource-ref");
		resElement.element("res-ref-name").setText(projectJdbcName);
		// The JNDI name gets a java: prefix here, as in java:jdbc/demo-local, while res-ref-name
		// keeps the plain form.
		resElement.element("jndi-name").setText("java:" + projectJdbcName);
		OperatorUtil.writeConfig(jbossWebFile.getAbsolutePath(), doc);
	}

	private void rewriteJbossDataSourceXml() throws DocumentException,
			IOException {
		// For example, projectCode demo with ORACLE10G gives demo-oracle10g-ds.xml inside
		// projectLocation.
		String dsFileName = projectCode + "-"
				+ dbType.name().toLowerCase() + "-ds.xml";
		File dsFile = new File(projectLocation, dsFileName);

		if (!dsFile.isFile() || !dsFile.exists()) {
			throw new BuildException("The " + dsFile.getAbsolutePath()
					+ " file does not exist.");
		}

		String projectJdbcName = "jdbc/" + projectCode + "-local";

		Document doc = parseXml(OperatorUtil.readConfig(dsFile.getAbsolutePath()));
		// Only the first local-tx-datasource element is updated, and its jndi-name matches the
		// res-ref-name written to web.xml and jboss-web.xml.
		Element dsElement = doc.getRootElement().element("local-tx-datasource");
		dsElement.element("jndi-name").setText(projectJdbcName);
		dsElement.element("connection-url").setText(
				dbType.getConnUrl(dbHost, dbName, dbPort));
		dsElement.element("user-name").setText(username);
		dsElement.element("password").setText(password);
		OperatorUtil.writeConfig(dsFile.getAbsolutePath(), doc);
	}
}
