package ch.ubique.libs.net.exception;

import java.lang.annotation.Annotation;
import java.lang.reflect.Member;
import java.util.Locale;

/**
 * During the reflection process, we found an annotation which is declared illegal.<br>
 * TODO: Specify what's "illegal"
 */
public class IllegalAnnotationUsageError extends Error {

    private static final long serialVersionUID = -6163000396195979965L;

    private final Annotation annotation;
    private final Member member;

    /**
     * This is an Error, not an Exception, so an ordinary catch (Exception) block does not stop it.
     */
    public IllegalAnnotationUsageError(Annotation annotation, Member member) {
        this.annotation = annotation;
        this.member = member;
    }

    public IllegalAnnotationUsageError(Annotation annotation, Member member, Throwable cause) {
        super(cause);
        this.annotation = annotation;
        this.member = member;
    }

    @Override
    public String getMessage() {
        // Same format as AnnotationViolatedException, e.g. "Illegal usage of Annotation
        // @Max(value=5) on method User.getAge". The type name is lowercased with a fixed locale.
        return "Illegal usage of Annotation "
                + annotation.toString().replace(annotation.annotationType().getPackage().getName()+".", "").replace("()", "")
                + " on "
                + member.getClass().getSimpleName().toLowerCase(Locale.ENGLISH) + " "
                + member.getDeclaringClass().getSimpleName() + "." + member.getName();
    }

    /**
     * Get the annotation which was violated.
     */
    public Annotation getAnnotation() {
        return annotation;
    }

    /**
     * The member (method, field, ...) which was annotated
     */
    public Member getMember() {
        return member;
    }

}
