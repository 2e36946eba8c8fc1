package ch.ubique.libs.net.exception;

import java.lang.annotation.Annotation;
import java.lang.reflect.Member;
import java.util.Locale;

/**
 * This exception is thrown if the annotation rules were violated
 * TODO: Specify violated rules
 */
public class AnnotationViolatedException extends RuntimeException {

    private static final long serialVersionUID = -5479410938233687535L;

    private final Annotation annotation;
    private final Member member;

    public AnnotationViolatedException(Annotation annotation, Member member) {
        this.annotation = annotation;
        this.member = member;
    }

    public AnnotationViolatedException(Annotation annotation, Member member, Throwable cause) {
        super(cause);
        this.annotation = annotation;
        this.member = member;
    }

    @Override
    public String getMessage() {
        // Builds e.g. "Value of field User.age violated @Max(value=5)". The reflection type name
        // (Field, Method) is lowercased with a fixed locale so it does not vary by device. The
        // annotation's package prefix and any empty "()" are removed.
        return "Value of "
                + member.getClass().getSimpleName().toLowerCase(Locale.ENGLISH) + " "
                + member.getDeclaringClass().getSimpleName() + "." + member.getName()
                + " violated "
                + annotation.toString().replace(annotation.annotationType().getPackage().getName()+".", "").replace("()", "");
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
