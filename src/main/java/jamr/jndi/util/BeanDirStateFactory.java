/*
 * Turns a bean into a JNDI Reference for binding. It reflects over the object's class and its
 * superclasses to find get and set methods. getFactory and getLocation supply the factory class
 * name and factory location, and each other readable String property that has a public String
 * setter is stored as a StringRefAddr. The five-argument form wraps that Reference together with
 * the caller's attributes, unchanged.
 */
package jamr.jndi.util;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.directory.Attributes;
import javax.naming.spi.DirStateFactory;

import org.apache.log4j.Logger;

public class BeanDirStateFactory
    implements DirStateFactory
{
    public static Logger logger=Logger.getLogger(BeanDirStateFactory.class);
    public DirStateFactory.Result getStateToBind(Object orig,Name name,
						 Context ctx,Hashtable env,
						 Attributes inAttrs)
	throws NamingException
    {
	return new DirStateFactory.Result(getStateToBind(orig,name,ctx,env),
					  inAttrs);
    }

    public Object getStateToBind(Object orig,Name name,
				 Context ctx,Hashtable env)
	throws NamingException
    {
	Vector vvalues=new Vector();
	Class paramsString[]={String.class};
	Class objcl=orig.getClass();

	Vector vmethods = new Vector();
	Hashtable hmethods = new Hashtable();
	// Walking from the object's class up to Object, the first method seen for a name wins, so a
	// subclass method hides a superclass method of the same name, and overloads collapse to one.
	for (Class tmpcl=objcl;tmpcl!=null;tmpcl=tmpcl.getSuperclass()) {
	    Method tmpmethods[]=tmpcl.getDeclaredMethods();
	    for (int i=0;i<tmpmethods.length;i++) {
		String metname=tmpmethods[i].getName();
		if ((metname.startsWith("get") ||
		     metname.startsWith("set")) &&
		     hmethods.get(metname)==null) {
		    vmethods.addElement(tmpmethods[i]);
		    hmethods.put(metname,tmpmethods[i]);
		}
	    }
	}
	Method methods[]=new Method[vmethods.size()];
	vmethods.copyInto(methods);

	String factory=null;
	String location=null;
	for (int i=0;i<methods.length;i++) {
	    String getterName=methods[i].getName();
	    // For example getHost gives the property name Host; set methods pass through here without
	    // matching any branch.
	    String propName=getterName.substring(3);
	    try {
		if (getterName.equals("getFactory")) {
		    factory=(String) methods[i].invoke(orig,null);
		} else if (getterName.equals("getLocation")) {
		    location=(String) methods[i].invoke(orig,null);
		} else if (getterName.startsWith("get")) {
		    String setterName="set"+propName;
		    // only properties with a public String setter, declared here
		    // or inherited, are stored; a missing setter throws and skips
		    // the property
		    objcl.getMethod(setterName,paramsString);
		    // get values
		    String propValue=(String) methods[i].invoke(orig,null);
		    vvalues.addElement(new StringRefAddr(propName,propValue));
		}
	    } catch (Exception exc) {
		logger.error(exc.getMessage(),exc);
	    }
	}
	
	Reference res=new Reference(orig.getClass().getName(),
				    factory,
				    location);
	for (int i=0;i<vvalues.size();i++) {
	    res.add((RefAddr) vvalues.elementAt(i));
	}
	return res;
    }
}
