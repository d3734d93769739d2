/*
 * Checks SOAP 1.1 envelopes. The first test builds a SOAConnection from a semicolon-separated
 * key=value string that carries user credentials. It attaches the connection's security header to
 * a getClientes request, serializes the envelope with XmlSerializerImpl, and recomputes the
 * password digest from the nonce and creation time found in the output. It then parses that same
 * XML back with a namespace-aware pull parser. The second test parses a Fault body and expects
 * SoapFaultException. The element helper pulls the text of the first matching tag with a regex.
 */
package xml.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import com.pelvera.db.soa.SOAConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import soap.SoapEnvelope;
import soap.SoapRequest;

/** SOAP envelopes of a SOA connection: the request with its WS-Security header, and answers read back. */
@RunWith(RobolectricTestRunner.class)
public class SoapEnvelopeTest {

    @Test
    public void requestWithSecurityHeaderIsWrittenAndReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SOAConnection connection = new SOAConnection("data source=http://127.0.0.1:9/soap;namespace=http://demo.local/;"
                + "username=ana;password=secreto", context, "demo", context.getFilesDir().getPath());
        SoapEnvelope envelope = new SoapEnvelope(SoapEnvelope.VER11);
        envelope.request = new SoapRequest("http://demo.local/", "getClientes").addProperty("CIUDAD", "Madrid");
        // The security header goes into the envelope's headers, so the serialized XML carries the
        // Username, Nonce, Created and Password elements read below.
        envelope.headers = connection.getSecurityHeader();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XmlSerializer serializer = new XmlSerializerImpl();
        serializer.setOutput(bos, "UTF-8");
        envelope.write(serializer);
        serializer.flush();
        // The serializer was given UTF-8, so the bytes are read back as UTF-8.
        String xml = bos.toString("UTF-8");

        // The digest is Base64(SHA-1(nonce + created + password)), the nonce sent in Base64.
        String nonce = new String(Base64.decode(element(xml, "wsse:Nonce"), Base64.DEFAULT), StandardCharsets.UTF_8);
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        sha.update((nonce + element(xml, "wsu:Created") + "secreto").getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the expected digest on one line, as in the element text, which the regex
        // reads only up to the next '<'.
        assertEquals(Base64.encodeToString(sha.digest(), Base64.NO_WRAP), element(xml, "wsse:Password"));
        assertEquals("ana", element(xml, "wsse:Username"));

        SoapEnvelope reply = new SoapEnvelope(SoapEnvelope.VER11);
        // The written request is parsed as though it were an answer. getResult yields the body's
        // element, which the test casts to SoapRequest.
        reply.parse(parser(xml));
        SoapRequest body = (SoapRequest) reply.getResult();
        assertEquals("getClientes", body.getName());
        assertEquals("Madrid", body.getProperty("CIUDAD"));
    }

    @Test
    public void faultAnswerIsThrownWithItsCodeAndText() throws Exception {
        try {
            // The envelope uses the ENV11 namespace, so the parser can recognise Body and Fault as
            // SOAP elements.
            new SoapEnvelope(SoapEnvelope.VER11).parse(parser("<soap:Envelope xmlns:soap=\"" + SoapEnvelope.ENV11 + "\"><soap:Body>"
                    + "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Sin datos</faultstring></soap:Fault>"
                    + "</soap:Body></soap:Envelope>"));
            fail();
        } catch (SoapEnvelope.SoapFaultException ex) {
            // The fault code keeps its prefix, exactly as written in the XML.
            assertEquals("soap:Server", ex.faultCode);
            // The exception's message is the faultstring text.
            assertEquals("Sin datos", ex.getMessage());
        }
    }

    private static XmlPullParser parser(String xml) throws Exception {
        XmlPullParser parser = new XmlPullParserImpl();
        // Namespace processing splits names such as soap:Body into a namespace and a local name;
        // without it the prefixed names would come through whole.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8");
        return parser;
    }

    private static String element(String xml, String name) {
        // The pattern matches the opening tag with any attributes and captures text free of '<' up
        // to the closing tag. find() stops at the first occurrence.
        Matcher m = Pattern.compile("<" + name + "[^>]*>([^<]*)</" + name + ">").matcher(xml);
        if (!m.find()) {
            // Failing here puts the whole XML in the message, which shows what was written.
            throw new AssertionError(name + " not in " + xml);
        }
        return m.group(1);
    }
}
