/*
 * Reports fixed JMS API version values together with a provider name and version numbers given at
 * construction. The provider version string joins the three numbers with dots, so 2, 1 and 7 give
 * "2.1.7".
 */
package jamr.jms.basic;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

public class BasicConnectionMetaData implements ConnectionMetaData{
    String provider_name;
    int major_version;
    int minor_version;
    /**
     * Appears only in getProviderVersion; there is no separate getter for it.
     */
    int build_version;
    /**
     * Starts empty and nothing in this class adds to it, so getJMSXPropertyNames returns an empty
     * enumeration unless other code fills it.
     */
    Hashtable<Object, Object> props;

    public BasicConnectionMetaData(String provider_name, int major_version, int minor_version, int build_version){
        this.provider_name = provider_name;
        this.major_version = major_version;
        this.minor_version = minor_version;
        this.build_version = build_version;
        props = new Hashtable<Object, Object>();
    }

    /**
     * Fixed here, independent of the provider numbers passed to the constructor.
     */
    public String getJMSVersion() throws JMSException{
        return "1.0.2";
    }

    public int getJMSMajorVersion() throws JMSException{
        return 1;
    }

    public int getJMSMinorVersion() throws JMSException{
        return 0;
    }

    public String getJMSProviderName() throws JMSException{
        return provider_name;
    }

    public String getProviderVersion() throws JMSException{
        return major_version + "." + minor_version + "." + build_version;
    }

    public int getProviderMajorVersion() throws JMSException{
        return major_version;
    }

    public int getProviderMinorVersion() throws JMSException{
        return minor_version;
    }

    public Enumeration getJMSXPropertyNames() throws JMSException{
        return props.keys();
    }
}
