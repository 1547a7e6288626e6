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

        xstream = new XStream(new KXml2Driver())
        {
            @Override
            public void setupConverters()
            {
                // do nothing
            }
        };

        JVM jvm = new JVM();
        ReflectionConverter reflectionConverter;
        Mapper mapper = xstream.getMapper();

        ReflectionProvider pr = xstream.getReflectionProvider();
        reflectionConverter = new ReflectionConverter(mapper, pr);
        xstream.registerConverter(reflectionConverter, -20);

        ClassLoaderReference classLoaderReference = null;
        if (xstream.getClassLoader() instanceof ClassLoaderReference)
        {
            classLoaderReference = (ClassLoaderReference) xstream.getClassLoader();
        }
        else
        {
            classLoaderReference = new ClassLoaderReference(xstream.getClassLoader());
        }
        xstream.registerConverter(new SerializableConverter(mapper, pr, classLoaderReference), -10);
        xstream.registerConverter(new ExternalizableConverter(mapper, classLoaderReference), -10);
        xstream.registerConverter(new NullConverter(), 10000);
        xstream.registerConverter(new IntConverter(), 0);
        xstream.registerConverter(new FloatConverter(), 0);
        xstream.registerConverter(new DoubleConverter(), 0);
        xstream.registerConverter(new LongConverter(), 0);
        xstream.registerConverter(new ShortConverter(), 0);
        xstream.registerConverter((Converter) new CharConverter(), 0);
        xstream.registerConverter(new BooleanConverter(), 0);
        xstream.registerConverter(new ByteConverter(), 0);
        xstream.registerConverter(new StringConverter(), 0);
        xstream.registerConverter(new StringBufferConverter(), 0);
        xstream.registerConverter(new DateConverter(), 0);
        xstream.registerConverter(new BitSetConverter(), 0);
        xstream.registerConverter(new URIConverter(), 0);
        xstream.registerConverter(new URLConverter(), 0);
        xstream.registerConverter(new BigIntegerConverter(), 0);
        xstream.registerConverter(new BigDecimalConverter(), 0);
        xstream.registerConverter(new ArrayConverter(mapper), 0);
        xstream.registerConverter(new CharArrayConverter(), 0);
        xstream.registerConverter(new CollectionConverter(mapper), 0);
        xstream.registerConverter(new MapConverter(mapper), 0);
        xstream.registerConverter(new PropertiesConverter(), 0);
        xstream.registerConverter((Converter) new EncodedByteArrayConverter(), 0);
        xstream.registerConverter(new FileConverter(), 0);
        if (jvm.supportsSQL())
        {
            xstream.registerConverter(new SqlTimestampConverter(), 0);
            xstream.registerConverter(new SqlTimeConverter(), 0);
            xstream.registerConverter(new SqlDateConverter(), 0);
        }
        xstream.registerConverter(new JavaClassConverter(classLoaderReference), 0);
        xstream.registerConverter(new JavaMethodConverter(classLoaderReference), 0);
        xstream.registerConverter(new JavaFieldConverter(classLoaderReference), 0);
        xstream.registerConverter(new LocaleConverter(), 0);
        xstream.registerConverter(new GregorianCalendarConverter(), 0);
        xstream.registerConverter(new SelfStreamingInstanceChecker(reflectionConverter, this), 0);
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
        return xstream.fromXML(serialized);
    }

    // -------------------------------------------------------------------------

    /**
     * @see XmlSerializer#serialize(Object)
     */
    @Override
    public String serialize(Object object)
    {
        return xstream.toXML(object);
    }

    // =========================================================================

} // XStreamSerializer
