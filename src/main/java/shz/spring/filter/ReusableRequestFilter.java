/*
 * Replaces each HttpServletRequest with a wrapper that reads the whole body into a byte array when
 * it is built. Every stream the wrapper hands out reads that array through its own
 * ByteArrayInputStream, so readers never share a position. Other request types go down the chain
 * untouched.
 */
package shz.spring.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

/**
 * Passes on a request whose body can be read more than once: each getInputStream() or getReader()
 * starts again at the first byte.
 */
public class ReusableRequestFilter implements Filter {
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		chain.doFilter(request instanceof HttpServletRequest ? new ReusableRequest((HttpServletRequest) request) : request, response);
	}

	static class ReusableRequest extends HttpServletRequestWrapper {
		private final byte[] body;

		ReusableRequest(HttpServletRequest request) throws IOException {
			super(request);
			// A form body becomes parameters first, so they still bind.
			request.getParameterMap();
			// The entire body stays in the heap for the life of the request.
			body = StreamUtils.copyToByteArray(request.getInputStream());
		}

		@Override
		public ServletInputStream getInputStream() {
			final ByteArrayInputStream in = new ByteArrayInputStream(body);
			return new ServletInputStream() {
				@Override
				public int read() {
					return in.read();
				}

				@Override
				public boolean isFinished() {
					// available() counts the bytes left, so an empty body is finished at once.
					return in.available() == 0;
				}

				@Override
				public boolean isReady() {
					// The data is already in memory, so a read never blocks.
					return true;
				}

				@Override
				public void setReadListener(ReadListener listener) {
					// Only blocking reads are offered; registering a listener for asynchronous
					// reading fails.
					throw new UnsupportedOperationException();
				}
			};
		}

		@Override
		public BufferedReader getReader() throws UnsupportedEncodingException {
			// Decodes with the request's declared charset, or UTF-8 when the request declares
			// none.
			return new BufferedReader(new InputStreamReader(getInputStream(), getCharacterEncoding() == null ? "UTF-8" : getCharacterEncoding()));
		}
	}
}
