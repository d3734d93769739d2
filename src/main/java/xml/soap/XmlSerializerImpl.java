package xml.soap;

/**
 * The XML serializer of the SOAP layer: the platform's kXML serializer.
 */
public class XmlSerializerImpl extends com.android.org.kxml2.io.KXmlSerializer {
}
