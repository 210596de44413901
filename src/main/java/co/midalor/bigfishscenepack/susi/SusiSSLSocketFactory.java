package co.midalor.bigfishscenepack.susi;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Makes the accounts host's TLS sockets from the given context. It uses only the constructor that
 * Android's and httpclient's SSLSocketFactory share, so it works on both.
 */
class SusiSSLSocketFactory extends SSLSocketFactory {

    private final javax.net.ssl.SSLSocketFactory delegate;

    SusiSSLSocketFactory(SSLContext ctx) throws GeneralSecurityException {
        // The null key store only serves the shared constructor; both createSocket methods take
        // their sockets from the delegate.
        super((KeyStore) null);
        delegate = ctx.getSocketFactory();
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket ssl = (SSLSocket) delegate.createSocket(socket, host, port, autoClose);
        // The host name is checked against the peer's certificate; on a mismatch this throws and
        // the socket is not returned.
        getHostnameVerifier().verify(host, ssl);
        return ssl;
    }
}
