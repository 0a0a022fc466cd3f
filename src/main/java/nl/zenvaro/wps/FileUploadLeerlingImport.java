/*
 * Accepts a multipart upload and stores each uploaded file in the database as an import batch,
 * with one row per text line of the file, and then optionally redirects to a same-host target
 * named in a "goto" form field. init reads the temp directory and request size limit once, and
 * doPost uses them when parsing every request. A pooled connection is borrowed after parsing and
 * returned in finally. Commit is called once, after all files' rows are inserted, and SQL or
 * upload failures are rethrown as ServletException.
 */
package nl.zenvaro.wps;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.servlets.log4j.InitServlet;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.IOUtil;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactory;
import nl.zenvaro.util.pool.ObjectPool;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

public class FileUploadLeerlingImport extends HttpServlet
{
	/**
	 * Revision of this source file
	 */
	static final public String SOURCECODE_VERSION = "$Revision: 1.3 $";

	private static org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger(FileUploadLeerlingImport.class.getName());

	public void init() throws javax.servlet.ServletException
	{
		InitServlet.setNDC(getServletContext());
		super.init();

		// Settings are keyed by this class's full name plus ".tempdir" or ".maxsize". A missing
		// key falls back to the JVM temp directory or to 100000.
		ConfigurationProperties lConfigurationProperties = new ConfigurationProperties(this.getInitParameter("applicationname"));
		String lTempDirName = lConfigurationProperties.get(getClass().getName() + ".tempdir");
		if (null == lTempDirName)
		{
			lTempDirName = System.getProperty("java.io.tmpdir");
		}
		iTempDir = new File(lTempDirName);
		if (log4j.isDebugEnabled())
			log4j.debug("tempdir=" + lTempDirName);
		String lMaxFilesizeStr = lConfigurationProperties.get(getClass().getName() + ".maxsize");
		if (null == lMaxFilesizeStr)
		{
			lMaxFilesizeStr = "100000";
		}

		try
		{
			// A non-numeric maxsize makes init throw, so the servlet never starts instead of
			// running with a zero limit.
			iMaxFilesize = Integer.parseInt(lMaxFilesizeStr);
		}
		catch (NumberFormatException lException)
		{
			log4j.error(lException);
			throw new javax.servlet.ServletException(lException);
		}
		if (log4j.isDebugEnabled())
			log4j.debug("maxsize=" + lMaxFilesizeStr);
	}

	/**
	 * Set once in init and only read by doPost, where it is where parsed upload items are stored.
	 */
	private File iTempDir = null;

	private int iMaxFilesize = 0;

	/**
	 * Accepts relative targets with no scheme and no authority, such as "/wps/list", and also http
	 * or https URLs whose host equals the request's server name, ignoring case. "//host/x" has an
	 * authority but no scheme, so it fails the scheme test and returns false. Null or unparsable
	 * targets also return false.
	 */
	private static boolean isLocalRedirect(HttpServletRequest request, String target)
	{
		if (null == target)
		{
			return false;
		}
		try
		{
			java.net.URI lUri = new java.net.URI(target);
			if (null == lUri.getScheme() && null == lUri.getRawAuthority())
			{
				return true;
			}
			String lScheme = lUri.getScheme();
			if (!"http".equalsIgnoreCase(lScheme) && !"https".equalsIgnoreCase(lScheme))
			{
				return false;
			}
			return null != lUri.getHost() && lUri.getHost().equalsIgnoreCase(request.getServerName());
		}
		catch (java.net.URISyntaxException lException)
		{
			return false;
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
		throws java.io.IOException, javax.servlet.ServletException
	{
		InitServlet.setNDC(request);
		if (log4j.isDebugEnabled())
			log4j.debug("Processing request");

		ObjectPool lJdbcConnectionPool = null;
		Connection lConnection = null;
		InputStream lInputStream = null; 
		try
		{
			if (log4j.isDebugEnabled())
				log4j.debug("Examing request for upload");
			ServletRequestContext lServletRequestContext = new ServletRequestContext(request);
			if (!ServletFileUpload.isMultipartContent(lServletRequestContext))
			{
				ServletException lServletException = new ServletException("This is not a file upload");
				log4j.error(ExceptionUtil.describe(lServletException));
				throw lServletException;
			}

			DiskFileItemFactory factory = new DiskFileItemFactory();
			factory.setRepository(iTempDir);
			ServletFileUpload lFileUpload = new ServletFileUpload(factory);
			// The limit covers the whole request. When it is exceeded, parseRequest throws
			// FileUploadException, which surfaces below as a ServletException.
			lFileUpload.setSizeMax(iMaxFilesize);
			List lFileItems = lFileUpload.parseRequest(request);

			if (log4j.isDebugEnabled())
				log4j.debug("Connecting to database");
			lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool("WPS");
			// Borrowed only after parsing succeeds, so a rejected or oversized upload never takes
			// a connection from the pool.
			lConnection = (Connection)lJdbcConnectionPool.borrowObject();

			if (log4j.isDebugEnabled())
				log4j.debug("Scanning parameters for files");
			Iterator lIter = lFileItems.iterator();
			while (lIter.hasNext())
			{
				FileItem lFileItem = (FileItem) lIter.next();
				if (!lFileItem.isFormField())
				{
					// An empty file input arrives with an empty name. It is skipped so that no
					// empty batch row is created.
					if (lFileItem.getName().length() > 0)
					{
						if (log4j.isDebugEnabled())
							log4j.debug("Processing parameter " + lFileItem.getName());
						
						if (log4j.isDebugEnabled())
							log4j.debug("Generating new LIB_ID");
						// The sequence value is fetched first so the batch row and all of its line
						// rows share the same id.
						Number lLibId = (Number)JdbcUtil.query(lConnection, "select SEQ_LIB_ID.nextval from dual");
						if (log4j.isDebugEnabled())
							log4j.debug("LIB_ID=" + lLibId);
						
						// Keeps only the last path segment in case the client sends a full local
						// path.
						String filename = new File(lFileItem.getName()).getName();
						JdbcUtil.execute(lConnection, "insert into LEERLING_IMPORT_BATCH(LIB_ID, LIB_NAAM, LIB_DATUM, LIB_TYPE) values(?, ?, SYSDATE, 1)", 
								new Object[] { 
										lLibId, 
										filename });						

						// every line of the uploaded file becomes a row of the batch
						lInputStream = lFileItem.getInputStream();
						// No charset is given, so the file is decoded with the platform default
						// encoding.
						BufferedReader lBufferedReader = new BufferedReader(new InputStreamReader(lInputStream));
						
						String lLine = null;
						int lCnt = 0; 
						// Line numbers start at 1. An empty file still leaves a batch row but no
						// line rows.
						while ((lLine = lBufferedReader.readLine()) != null)
						{
							lCnt++;
							
							if (log4j.isDebugEnabled())
								log4j.debug("Inserting line " + lCnt);
							JdbcUtil.execute(lConnection,
									"insert into LEERLING_IMPORT_REGELS(IMP_ID, IMP_LINE_NR, IMP_DATA, FK_LIB_ID) values( SEQ_IMP_ID.nextval, ?, ?, ?)",
									new Object[] { 
											new Integer(lCnt), 
											lLine,
											lLibId } );
						}
						lInputStream = (InputStream)IOUtil.close(lInputStream);
					}
				}
			}
			// A single commit covers the batches of all files in the request.
			JdbcUtil.commit(lConnection);
			
			if (log4j.isDebugEnabled())
				log4j.debug("Scanning parameters for 'goto'");

			// This second pass runs after the commit, so a redirect happens only once the data is
			// saved. The loop stops at the first "goto" field whether or not it is accepted.
			// Without one, the response is left empty.
			Iterator lIter2 = lFileItems.iterator();
			while (lIter2.hasNext())
			{
				FileItem lFileItem = (FileItem) lIter2.next();
				if (lFileItem.isFormField())
				{
					if ("goto".equalsIgnoreCase(lFileItem.getFieldName()))
					{
						String lGoto = lFileItem.getString();
						if (!isLocalRedirect(request, lGoto))
						{
							log4j.warn("Ignoring redirect to other host: " + lGoto);
							break;
						}
						if (log4j.isDebugEnabled())
							log4j.debug("Redirecting to " + lGoto);
						response.sendRedirect(lGoto);
						break;
					}
				}
			}

		}
		catch (SQLException lException)
		{
			log4j.error(ExceptionUtil.describe(lException));
			throw new ServletException(lException);
		}
		catch (FileUploadException lException)
		{
			log4j.error(ExceptionUtil.describe(lException));
			throw new ServletException(lException);
		}
		finally
		{
			// Closes a stream left open when an exception interrupted reading a file.
			IOUtil.close(lInputStream);
			// The pool is null when parsing failed, and then there is no connection to return.
			if (null != lJdbcConnectionPool)
			{
				lJdbcConnectionPool.returnObject(lConnection);
			}
		}
	}

}
