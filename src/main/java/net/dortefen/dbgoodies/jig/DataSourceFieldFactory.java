/*
 * Lets a Jig fields panel edit DataSource fields through a DataSourceInput component. syncField
 * copies the object's field into the component, and saveField writes the component's value back
 * into the field by reflection.
 */
package net.dortefen.dbgoodies.jig;

import java.awt.Component;
import java.lang.reflect.Field;

import javax.sql.DataSource;

import net.dortefen.jig.fieldfactory.JigFieldFactory;

public class DataSourceFieldFactory implements JigFieldFactory {

    @Override
    public Component createComponent(Object sourceObject, Field field) throws Exception {
        return new DataSourceInput();
    }

    @Override
    public void saveField(Object sourceObject, Field field,
                          Component component) throws Exception {
        DataSourceInput dsi = (DataSourceInput) component;
        // setAccessible lets the reflective set succeed on private fields.
        field.setAccessible(true);
        // getValue may build a DataSource at this point from the selected name if none is cached.
        field.set(sourceObject, dsi.getValue());
    }

    @Override
    public void syncField(Object sourceObject, Field field,
                          Component component) throws Exception {
        DataSourceInput dsi = (DataSourceInput) component;
        field.setAccessible(true);
        DataSource ds = (DataSource) field.get(sourceObject);
        dsi.setDataSource(ds);
    }
}
