/*
 * Sets the log4j nested diagnostic context to the servlet context name and, for a request, also
 * the client's remote address.
 */
package nl.zenvaro.servlets.log4j;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.NDC;

public class InitServlet
{
	public static void setNDC(ServletContext context)
	{
		// Clearing first stops earlier pushes on this thread from stacking up.
		NDC.clear();
		NDC.push(context.getServletContextName());
	}

	public static void setNDC(HttpServletRequest request)
	{
		setNDC(request.getServletContext());
		NDC.push(request.getRemoteAddr());
	}
}
