/*
 * Replaces DrawableInflater.inflateFromClass so that a drawable named by class in XML is loaded
 * through the class loader of Drawable itself and built with its public no-argument constructor.
 * Any reflection failure, such as a missing class or no such constructor, becomes an
 * InflateException that names the class.
 */
package net.pelrolor.groupplan;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;
import android.view.InflateException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test host fix: on the Maven class path the framework's own drawable classes (the progress
 * spinner's AnimationScaleListDrawable) are found by a class loader outside Robolectric's sandbox,
 * so a ProgressBar can't inflate. This loads them in the sandbox, as a device loads them in the
 * boot class path.
 */
@Implements(DrawableInflater.class)
public class ShadowDrawableInflater {

    @Implementation
    protected Drawable inflateFromClass(String className) {
        try {
            return Drawable.class.getClassLoader().loadClass(className)
                    .asSubclass(Drawable.class).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new InflateException("Class not found " + className, e);
        }
    }
}
