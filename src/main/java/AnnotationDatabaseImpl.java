/*
 * Fills the lookup tables a RoboGuice injector reads instead of scanning classes for annotations.
 * It records that MainActivity has five fields marked with InjectView, that MainActivity is the
 * only class with injection points, and which view and fragment-manager types may be bound. Each
 * fill method only adds to the collection it is handed, and no method reads state shared with
 * another.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

public class AnnotationDatabaseImpl extends AnnotationDatabase {
	
	@Override
    @SuppressWarnings("all")
    public void fillAnnotationClassesAndFieldsNames(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet) {
        // The annotation's fully qualified name is the outer key, so it must match the annotation
        // type's real name for the entries to be found.
        String annotationClassName = "roboguice.inject.InjectView";

        Map<String, Set<String>> mapClassWithInjectionNameToFieldSet =
            mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);

        // Get-or-create keeps any classes already registered under this annotation by other fills,
        // instead of replacing the whole inner map.
        if( mapClassWithInjectionNameToFieldSet==null ){
            mapClassWithInjectionNameToFieldSet = new HashMap<String, Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName, mapClassWithInjectionNameToFieldSet);
        }

        Set<String> fieldNameSet;

        fieldNameSet = new HashSet<String>();
        fieldNameSet.add("buttonSave");
        fieldNameSet.add("buttonLoad");
        fieldNameSet.add("buttonPhoto");
        fieldNameSet.add("imageView");
        fieldNameSet.add("floatingActionsMenu");
        // put replaces any field set already stored for MainActivity, so these five names are the
        // complete list for that class.
        mapClassWithInjectionNameToFieldSet.put("de.telvalix.android.photoglitch.MainActivity", fieldNameSet);
    }

    /**
     * No method or constructor injection points exist, so the two maps are left untouched.
     */
    @Override
    public void fillAnnotationClassesAndMethods(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet) {
    }

    @Override
    public void fillAnnotationClassesAndConstructors(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet) {
    }

    @Override
    public void fillClassesContainingInjectionPointSet(HashSet<String> classesContainingInjectionPointsSet) {
        classesContainingInjectionPointsSet.add("de.telvalix.android.photoglitch.MainActivity");
    }

    @Override
    @SuppressWarnings("all")
    public void fillBindableClasses(HashSet<String> injectedClasses) {
        // These are the concrete types of the injected view fields, including both floating-button
        // classes.
        injectedClasses.add("com.getbase.floatingactionbutton.FloatingActionsMenu");
        injectedClasses.add("android.widget.ImageView");
        injectedClasses.add("com.getbase.floatingactionbutton.FloatingActionButton");

        // Fragment manager types are offered only when FragmentUtil reports that the native or the
        // support fragment classes are available at runtime.
        if(FragmentUtil.hasNative)
            injectedClasses.add("android.app.FragmentManager");
        if(FragmentUtil.hasSupport)
            injectedClasses.add("android.support.v4.app.FragmentManager");
    }

}
