/*
 * Part of the stand-in Weblogic host (no Weblogic server can be had): a read-only MBean whose
 * attributes are held in a map. A value that is a Supplier is asked each time it is read, so live
 * figures (open sessions, pool counts) come from the running stand-in.
 */
package stubs.weblogic;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

public final class AttributeBean implements DynamicMBean {

    private final String type;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public AttributeBean(String type) {
        this.type = type;
    }

    public AttributeBean set(String name, Object value) {
        attributes.put(name, value);
        return this;
    }

    @Override
    public Object getAttribute(String name) throws AttributeNotFoundException {
        if (!attributes.containsKey(name)) {
            throw new AttributeNotFoundException(name);
        }
        Object value = attributes.get(name);
        return value instanceof Supplier ? ((Supplier<?>) value).get() : value;
    }

    @Override
    public AttributeList getAttributes(String[] names) {
        AttributeList list = new AttributeList();
        for (String name : names) {
            try {
                list.add(new Attribute(name, getAttribute(name)));
            } catch (AttributeNotFoundException e) {
                // Missing attributes are left out of the list, as the MBeanServer contract allows.
            }
        }
        return list;
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException("Read-only attribute: " + attribute.getName());
    }

    @Override
    public AttributeList setAttributes(AttributeList list) {
        return new AttributeList();
    }

    @Override
    public Object invoke(String action, Object[] params, String[] signature) throws ReflectionException {
        // There are no operations here, though Weblogic's runtime MBeans have some.
        throw new ReflectionException(new NoSuchMethodException(action));
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        MBeanAttributeInfo[] infos = new MBeanAttributeInfo[attributes.size()];
        int i = 0;
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            Object value = entry.getValue() instanceof Supplier ? ((Supplier<?>) entry.getValue()).get() : entry.getValue();
            // Types come from the current values, and a null value reads as String. Weblogic's
            // beans declare fixed types.
            String className = value == null ? String.class.getName() : value.getClass().getName();
            infos[i++] = new MBeanAttributeInfo(entry.getKey(), className, entry.getKey(), true, false, false);
        }
        return new MBeanInfo(type, type, infos, null, new MBeanOperationInfo[0], null);
    }
}
