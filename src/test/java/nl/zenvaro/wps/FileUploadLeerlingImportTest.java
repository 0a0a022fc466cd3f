/*
 * Exercises the FileUploadLeerlingImport servlet against the WPS database. Each test posts a
 * hand-built multipart body and checks the redirect and the rows stored in LEERLING_IMPORT_BATCH
 * and LEERLING_IMPORT_REGELS. setUp records the highest existing batch id, so stored() sees only
 * batches written during the current test.
 */
package nl.zenvaro.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;

import nl.zenvaro.util.pool.JdbcConnectionPoolFactory;
import nl.zenvaro.util.pool.ObjectPool;

import org.apache.log4j.NDC;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

public class FileUploadLeerlingImportTest
{
	private FileUploadLeerlingImport iServlet = new FileUploadLeerlingImport();

	private Object iLastLibId;

	@Before
	public void setUp() throws Exception
	{
		iServlet.init(config("WPS"));
		// nvl turns an empty table into 0, so every new batch id compares greater.
		iLastLibId = query("select nvl(max(LIB_ID), 0) from LEERLING_IMPORT_BATCH");
	}

	private static MockServletConfig config(String applicationname)
	{
		MockServletConfig lConfig = new MockServletConfig();
		lConfig.addInitParameter("applicationname", applicationname);
		return lConfig;
	}

	// posts a goto field and files given as pairs of name and content
	private MockHttpServletResponse post(String gotoTarget, String... files) throws Exception
	{
		// Parts are separated by the boundary B with CRLF line ends, and the goto field comes
		// first.
		StringBuilder lBody = new StringBuilder("--B\r\nContent-Disposition: form-data; name=\"goto\"\r\n\r\n" + gotoTarget + "\r\n");
		// files must alternate name and content, so i steps by two over the pairs.
		for (int i = 0; i < files.length; i += 2)
		{
			lBody.append("--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + files[i] + "\"\r\n\r\n" + files[i + 1] + "\r\n");
		}
		MockHttpServletRequest lRequest = new MockHttpServletRequest("POST", "/upload");
		lRequest.setContentType("multipart/form-data; boundary=B");
		// The closing --B-- ends the multipart body.
		lRequest.setContent(lBody.append("--B--\r\n").toString().getBytes());
		MockHttpServletResponse lResponse = new MockHttpServletResponse();
		iServlet.service(lRequest, lResponse);
		return lResponse;
	}

	private static Object query(String sql, Object... values) throws Exception
	{
		ObjectPool lPool = JdbcConnectionPoolFactory.getConnectionPool("WPS");
		Connection lConnection = (Connection)lPool.borrowObject();
		try (PreparedStatement lStatement = lConnection.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
			{
				lStatement.setObject(i + 1, values[i]);
			}
			ResultSet lResultSet = lStatement.executeQuery();
			// Every query used here is an aggregate returning one row, so the result of next() is
			// not checked.
			lResultSet.next();
			return lResultSet.getObject(1);
		}
		finally
		{
			// Returning the connection rolls it back, so these reads leave no transaction open.
			lPool.returnObject(lConnection);
		}
	}

	// every batch stored since setUp with its lines, as name:type:line number:data
	private String stored() throws Exception
	{
		// The left join keeps a batch without lines, which then shows empty line number and data.
		return (String)query("select listagg(b.LIB_NAAM || ':' || b.LIB_TYPE || ':' || r.IMP_LINE_NR || ':' || r.IMP_DATA, '|')"
				+ " within group (order by b.LIB_ID, r.IMP_LINE_NR) from LEERLING_IMPORT_BATCH b"
				+ " left join LEERLING_IMPORT_REGELS r on r.FK_LIB_ID = b.LIB_ID where b.LIB_ID > ?", iLastLibId);
	}

	@Test
	public void importsEveryFileAsBatchAndRedirects() throws Exception
	{
		// The directory is dropped from dir/b.csv, and the empty name and content pair produces no
		// batch.
		MockHttpServletResponse lResponse = post("index.html", "dir/b.csv", "x1\r\nx2", "a.txt", "l1\n\nl3", "", "");
		assertEquals("b.csv:1:1:x1|b.csv:1:2:x2|a.txt:1:1:l1|a.txt:1:2:|a.txt:1:3:l3", stored());
		assertEquals("index.html", lResponse.getRedirectedUrl());
		// the log context names the application and the client
		assertEquals("MockServletContext 127.0.0.1", NDC.get());
	}

	@Test
	public void redirectsOnlyToThisServer() throws Exception
	{
		// The host check ignores case, since LocalHost matches the mock request's localhost.
		assertEquals("http://LocalHost/x", post("http://LocalHost/x").getRedirectedUrl());
		// Another host, a scheme-relative URL, a javascript URI and text that is no URI are each
		// refused without a redirect or any body.
		for (String lGoto : new String[] { "http://other.example/x", "//localhost/x", "javascript:alert(1)", "no uri" })
		{
			MockHttpServletResponse lResponse = post(lGoto);
			assertNull(lGoto, lResponse.getRedirectedUrl());
			assertEquals(lGoto, "", lResponse.getContentAsString());
		}
	}

	@Test
	public void refusalsStoreNothing() throws Exception
	{
		MockHttpServletRequest lPlain = new MockHttpServletRequest("POST", "/upload");
		assertThrows(ServletException.class, () -> iServlet.service(lPlain, new MockHttpServletResponse()));
		// A 100000-character file and a single 4001-character line are both refused with
		// ServletException.
		assertThrows(ServletException.class, () -> post("index.html", "big.txt", new String(new char[100000])));
		assertThrows(ServletException.class, () -> post("index.html", "long.txt", new String(new char[4001]).replace('\0', 'x')));
		post("index.html", "ok.txt", "ok");
		// Only the last upload is found, so none of the refused requests stored a batch.
		assertEquals("ok.txt:1:1:ok", stored());
	}

	@Test
	public void initStopsOnMaxsizeThatIsNoNumber()
	{
		// init reads the configuration for the given application name, so the BadMaxsize
		// configuration must make it throw ServletException.
		assertThrows(ServletException.class, () -> new FileUploadLeerlingImport().init(config("BadMaxsize")));
	}
}
