/*
 * Stand-in for the ALE layout engine's mapper interface (jfd.ale.FieldToComponentMapper), which
 * no Maven Central coordinate serves. Written from its implementors (the views and dialogs under
 * com.garvotra.view and com.garvotra.httpeek.view): ALE names a field of the mapper, and the
 * mapper returns the component that field holds, since only the declaring class can read it.
 */
package jfd.ale;

import java.awt.Component;
import java.lang.reflect.Field;

public interface FieldToComponentMapper
{
    /**
     * Returns the component held by the given field of this object; null leaves the cell empty.
     */
    Component mapToComponent(Field f) throws Exception;
}
