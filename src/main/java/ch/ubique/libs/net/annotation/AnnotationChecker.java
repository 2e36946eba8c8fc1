package ch.ubique.libs.net.annotation;

import ch.ubique.libs.net.exception.AnnotationViolatedException;
import ch.ubique.libs.net.exception.IllegalAnnotationUsageError;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Checks the constraint annotations of this package on the fields of parsed objects.
 */
public final class AnnotationChecker {

    private AnnotationChecker() {
    }

    /**
     * Checks the fields of the given object (including those of its superclasses), of the objects
     * it holds and of array elements. {@code null} is accepted.
     *
     * @throws AnnotationViolatedException If a field's value violates its annotation.
     * @throws IllegalAnnotationUsageError If an annotation is on a field it cannot apply to.
     */
    public static void checkAnnotations(Object object) {
        if (object == null) {
            return;
        }
        if (object instanceof Object[]) {
            for (Object element : (Object[]) object) {
                checkAnnotations(element);
            }
            return;
        }
        for (Class<?> cls = object.getClass(); cls != null && !isSystemClass(cls); cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                Object value;
                try {
                    value = field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e); // cannot happen after setAccessible(true)
                }
                NotNull notNull = field.getAnnotation(NotNull.class);
                if (notNull != null) {
                    if (field.getType().isPrimitive()) {
                        throw new IllegalAnnotationUsageError(notNull, field);
                    }
                    if (value == null) {
                        throw new AnnotationViolatedException(notNull, field);
                    }
                }
                checkAnnotations(value);
            }
        }
    }

    private static boolean isSystemClass(Class<?> cls) {
        String name = cls.getName();
        return name.startsWith("java.") || name.startsWith("android.");
    }
}
