package xml.soap;

/**
 * The XML pull parser of the SOAP layer: the platform's kXML parser.
 */
public class XmlPullParserImpl extends com.android.org.kxml2.io.KXmlParser {
}
