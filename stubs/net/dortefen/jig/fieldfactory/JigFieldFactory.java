/*
 * STAND-IN for the Jig shell's field factory interface (the maker's own, served by no registry):
 * the members that DataSourceFieldFactory implements.
 */
package net.dortefen.jig.fieldfactory;

import java.awt.Component;
import java.lang.reflect.Field;

/**
 * Makes the input component for one type of field and moves values between field and component.
 */
public interface JigFieldFactory {

    /**
     * @return a new input component for the field
     */
    public Component createComponent(Object sourceObject, Field field) throws Exception;

    /**
     * Writes the component's value into the object's field.
     */
    public void saveField(Object sourceObject, Field field, Component component) throws Exception;

    /**
     * Shows the object's field value in the component.
     */
    public void syncField(Object sourceObject, Field field, Component component) throws Exception;
}
