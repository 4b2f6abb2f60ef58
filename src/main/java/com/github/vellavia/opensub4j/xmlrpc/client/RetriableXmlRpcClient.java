/*
 * XML-RPC client whose execute retries failed calls. Each call builds a RetryTask that invokes the
 * base client's execute until it succeeds or the attempt count runs out, sleeping interval
 * milliseconds between failures. Any exception left at the end, including the last XmlRpcException
 * or an interrupt, is printed and wrapped in a new XmlRpcException.
 */
package com.github.vellavia.opensub4j.xmlrpc.client;

import java.net.URL;
import java.util.concurrent.Callable;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class RetriableXmlRpcClient extends XmlRpcClient {

    private final int maxAttempts;

    private final long interval;

    public class RetryTask implements Callable<Object> {

        private final Callable<Object> task = null;

        private final int maxAttempts;

        private final long interval;

        private final String method;

        public final Object[] params;

        private RetryTask(int maxAttempts, long interval, String method, Object[] params) {
            this.maxAttempts = maxAttempts;
            this.interval = interval;
            this.method = method;
            this.params = params;
        }

        @Override // java.util.concurrent.Callable
        public Object call() throws InterruptedException, XmlRpcException {
            int maxAttempts = this.maxAttempts;
            while (true) {
                // The count drops before each try. With maxAttempts 5, the fifth failure leaves 0
                // and is rethrown, giving five calls and four pauses; a value of 1 or less gives a
                // single call.
                maxAttempts--;
                try {
                    // The qualified super reaches the base execute; calling execute here would
                    // re-enter the retrying override.
                    return RetriableXmlRpcClient.super.execute(this.method, this.params);
                } catch (XmlRpcException e) {
                    if (maxAttempts <= 0) {
                        throw e;
                    }
                    // An interrupt during the pause ends the retries; execute wraps it and sets the
                    // thread's interrupt flag again.
                    Thread.sleep(this.interval);
                }
            }
        }
    }

    public RetriableXmlRpcClient(URL url) {
        // Defaults are five attempts with one second between them.
        this(url, 5, 1000L);
    }

    @Override // org.apache.xmlrpc.client.XmlRpcClient
    public Object execute(String method, Object[] params) throws XmlRpcException {
        RetryTask task = new RetryTask(this.maxAttempts, this.interval, method, params);
        try {
            return task.call();
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // A final XmlRpcException is wrapped too, so callers find the server error as this
            // exception's cause.
            throw new XmlRpcException("Exception occurred during XML-RPC call", e);
        }
    }

    public RetriableXmlRpcClient(URL url, int maxAttempts, long interval) {
        this.maxAttempts = maxAttempts;
        this.interval = interval;
        XmlRpcClientConfigImpl xmlRpcClientConfigImpl = new XmlRpcClientConfigImpl();
        xmlRpcClientConfigImpl.setServerURL(url);
        setConfig(xmlRpcClientConfigImpl);
    }
}
