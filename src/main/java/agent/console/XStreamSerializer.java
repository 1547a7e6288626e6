/*
 * Builds one XStream instance that reads and writes XML through the KXml2 driver, with a
 * hand-picked set of converters in place of XStream's defaults, and uses it for both directions of
 * the XmlSerializer contract. The constructor finishes registering converters and the allow list
 * before serialize or deserialize can run, and the public xstream field exposes the instance for
 * further setup. Type handling relies on converter priority: the highest-priority converter that
 * accepts a type is the one that handles it.
 */
package agent.console;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.basic.BigDecimalConverter;
import com.thoughtworks.xstream.converters.basic.BigIntegerConverter;
import com.thoughtworks.xstream.converters.basic.BooleanConverter;
import com.thoughtworks.xstream.converters.basic.ByteConverter;
import com.thoughtworks.xstream.converters.basic.CharConverter;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.converters.basic.DoubleConverter;
import com.thoughtworks.xstream.converters.basic.FloatConverter;
import com.thoughtworks.xstream.converters.basic.IntConverter;
import com.thoughtworks.xstream.converters.basic.LongConverter;
import com.thoughtworks.xstream.converters.basic.NullConverter;
import com.thoughtworks.xstream.converters.basic.ShortConverter;
import com.thoughtworks.xstream.converters.basic.StringBufferConverter;
import com.thoughtworks.xstream.converters.basic.StringConverter;
import com.thoughtworks.xstream.converters.basic.URIConverter;
import com.thoughtworks.xstream.converters.basic.URLConverter;
import com.thoughtworks.xstream.converters.collections.ArrayConverter;
import com.thoughtworks.xstream.converters.collections.BitSetConverter;
import com.thoughtworks.xstream.converters.collections.CharArrayConverter;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.converters.collections.PropertiesConverter;
import com.thoughtworks.xstream.converters.extended.EncodedByteArrayConverter;
import com.thoughtworks.xstream.converters.extended.FileConverter;
import com.thoughtworks.xstream.converters.extended.GregorianCalendarConverter;
import com.thoughtworks.xstream.converters.extended.JavaClassConverter;
import com.thoughtworks.xstream.converters.extended.JavaFieldConverter;
import com.thoughtworks.xstream.converters.extended.JavaMethodConverter;
import com.thoughtworks.xstream.converters.extended.LocaleConverter;
import com.thoughtworks.xstream.converters.extended.SqlDateConverter;
import com.thoughtworks.xstream.converters.extended.SqlTimeConverter;
import com.thoughtworks.xstream.converters.extended.SqlTimestampConverter;
import com.thoughtworks.xstream.converters.reflection.ExternalizableConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.SelfStreamingInstanceChecker;
import com.thoughtworks.xstream.converters.reflection.SerializableConverter;
import com.thoughtworks.xstream.core.JVM;
import com.thoughtworks.xstream.core.util.ClassLoaderReference;
import com.thoughtworks.xstream.io.xml.KXml2Driver;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * XStream serializer.
 */
public class XStreamSerializer implements XmlSerializer
{
    // -------------------------------------------------------------------------

    // attribute
    /** The XStream object. */
    public XStream xstream;

    // -------------------------------------------------------------------------

    /**
     * Create the XstreamSerializer.
     * Override the setupConverters method and don't create the built-in stuff.
     */
    public XStreamSerializer()
    {

        // XStream's constructor calls setupConverters, so overriding it with an empty body leaves
        // the instance with no converters until the registrations below.
        xstream = new XStream(new KXml2Driver())
        {
            @Override
            public void setupConverters()
            {
                // do nothing
            }
        };

        // JVM probes the running platform; it is used only to decide whether the SQL date and time
        // converters can be registered.
        JVM jvm = new JVM();
        ReflectionConverter reflectionConverter;
        // The mapper and reflection provider come from the new instance, so every converter names
        // classes and reads fields the same way.
        Mapper mapper = xstream.getMapper();

        ReflectionProvider pr = xstream.getReflectionProvider();
        reflectionConverter = new ReflectionConverter(mapper, pr);
        // Registered at the lowest priority, so it serves only as the fallback for types that no
        // other converter accepts, writing their fields by reflection.
        xstream.registerConverter(reflectionConverter, XStream.PRIORITY_VERY_LOW);

        ClassLoaderReference classLoaderReference = null;
        // One class-loader reference is shared by every converter that loads classes by name; an
        // existing reference is reused rather than wrapped a second time.
        if (xstream.getClassLoader() instanceof ClassLoaderReference)
        {
            classLoaderReference = (ClassLoaderReference) xstream.getClassLoader();
        }
        else
        {
            classLoaderReference = new ClassLoaderReference(xstream.getClassLoader());
        }
        // Low priority places the Serializable and Externalizable handlers above the reflection
        // fallback but below every type-specific converter.
        xstream.registerConverter(new SerializableConverter(mapper, pr, classLoaderReference), XStream.PRIORITY_LOW);
        xstream.registerConverter(new ExternalizableConverter(mapper, classLoaderReference), XStream.PRIORITY_LOW);
        // Very high priority lets null values be handled before any type-based converter is tried.
        xstream.registerConverter(new NullConverter(), XStream.PRIORITY_VERY_HIGH);
        xstream.registerConverter(new IntConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new FloatConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new DoubleConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new LongConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new ShortConverter(), XStream.PRIORITY_NORMAL);
        // CharConverter implements both Converter and SingleValueConverter, so the cast picks one
        // registerConverter overload where the call would otherwise be ambiguous.
        xstream.registerConverter((Converter) new CharConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new BooleanConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new ByteConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new StringConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new StringBufferConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new DateConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new BitSetConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new URIConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new URLConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new BigIntegerConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new BigDecimalConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new ArrayConverter(mapper), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new CharArrayConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new CollectionConverter(mapper), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new MapConverter(mapper), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new PropertiesConverter(), XStream.PRIORITY_NORMAL);
        // The same cast is needed here, for the same reason.
        xstream.registerConverter((Converter) new EncodedByteArrayConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new FileConverter(), XStream.PRIORITY_NORMAL);
        // The java.sql converters are registered only when the platform provides those classes, so
        // construction does not fail where they are absent.
        if (jvm.supportsSQL())
        {
            xstream.registerConverter(new SqlTimestampConverter(), XStream.PRIORITY_NORMAL);
            xstream.registerConverter(new SqlTimeConverter(), XStream.PRIORITY_NORMAL);
            xstream.registerConverter(new SqlDateConverter(), XStream.PRIORITY_NORMAL);
        }
        // Class, Method and Field values are resolved through the shared class-loader reference.
        xstream.registerConverter(new JavaClassConverter(classLoaderReference), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new JavaMethodConverter(classLoaderReference), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new JavaFieldConverter(classLoaderReference), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new LocaleConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new GregorianCalendarConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new SelfStreamingInstanceChecker(reflectionConverter, this), XStream.PRIORITY_NORMAL);
        // XStream reads only allowed types: the app's own messages and the types XStream allows
        xstream.allowTypesByWildcard(new String[] {"com.velledex.**"});
    }

    // -------------------------------------------------------------------------
    // Public methods

    /**
     * @see XmlSerializer#deserialize(String)
     */
    @Override
    public Object deserialize(String serialized)
    {
        // Under XStream's security framework, a type outside the allowed set makes fromXML throw
        // instead of creating the object.
        return xstream.fromXML(serialized);
    }

    // -------------------------------------------------------------------------

    /**
     * @see XmlSerializer#serialize(Object)
     */
    @Override
    public String serialize(Object object)
    {
        // Writing is not limited by the allow list; any object that the registered converters
        // accept is written.
        return xstream.toXML(object);
    }

    // =========================================================================

} // XStreamSerializer
