/*
 * Feeds SSEConnection a mocked client whose response is one event: a data line, then an id line,
 * then the blank line. The test expects one posted event within two seconds, which shows that the
 * id line does not clear the data seen before it.
 */
package com.ge.dspmicro.cloud.gateway.impl.sse;

import static org.mockito.Mockito.*;

import com.ge.dspmicro.stubs.ClientIdentity;

import java.io.ByteArrayInputStream;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.Test;
import org.osgi.service.event.EventAdmin;

public class SSEConnectionTest {

    @Test
    public void notificationWithAnIdFieldAfterItsDataPostsAnEvent() throws Exception {
        CloseableHttpResponse response = mock(CloseableHttpResponse.class, RETURNS_DEEP_STUBS);
        when(response.getStatusLine().getStatusCode()).thenReturn(200);
        when(response.getEntity().getContent()).thenReturn(new ByteArrayInputStream("data: task-1\nid: 1\n\n".getBytes()));
        CloseableHttpClient client = mock(CloseableHttpClient.class);
        when(client.execute(any(HttpGet.class))).thenReturn(response);
        EventAdmin eventAdmin = mock(EventAdmin.class);
        SSEConnection connection = new SSEConnection();
        connection.setClientIdentity(new ClientIdentity("device-1", "http://localhost"));
        connection.setTokenRequester(() -> "token");
        connection.setEventAdmin(eventAdmin);
        connection.setHttpClient(client);
        connection.start();
        verify(eventAdmin, timeout(2000)).postEvent(any());
        // Stops the thread, which would otherwise reconnect to the mock every three seconds.
        connection.shutdown();
    }
}
