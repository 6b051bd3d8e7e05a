/*
 * STAND-IN for the Jig shell's form panel (the maker's own, served by no registry): the
 * registration the plug-in calls, and the panel the shell shows for an object.
 */
package net.dortefen.jig.ui;

import java.awt.Component;
import java.awt.GridLayout;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.dortefen.jig.fieldfactory.JigFieldFactory;

/**
 * Form for one object: a labelled input for each field whose type has a registered factory.
 */
public class JigFieldsPanel extends JPanel {
    private static Map<Class<?>, JigFieldFactory> factories = new HashMap<Class<?>, JigFieldFactory>();

    private Object sourceObject;
    private List<Field> fields = new ArrayList<Field>();
    private List<Component> components = new ArrayList<Component>();

    /**
     * Registers the factory that makes the inputs for fields of the given type.
     */
    public static void registerFieldFactory(Class<?> type, JigFieldFactory factory) {
        factories.put(type, factory);
    }

    /**
     * Builds an input for each field of the object that has a factory, showing the field's value.
     */
    public JigFieldsPanel(Object sourceObject) throws Exception {
        super(new GridLayout(0, 2, 5, 5));
        this.sourceObject = sourceObject;
        for (Field field : sourceObject.getClass().getDeclaredFields()) {
            JigFieldFactory factory = factories.get(field.getType());
            if (factory == null) {
                continue;
            }
            Component component = factory.createComponent(sourceObject, field);
            factory.syncField(sourceObject, field, component);
            fields.add(field);
            components.add(component);
            add(new JLabel(field.getName()));
            add(component);
        }
    }

    /**
     * Writes every input's value back into the object.
     */
    public void save() throws Exception {
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            factories.get(field.getType()).saveField(sourceObject, field, components.get(i));
        }
    }
}
