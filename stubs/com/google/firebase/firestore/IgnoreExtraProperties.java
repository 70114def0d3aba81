// Stand-in for Cloud Firestore (com.google.firebase.firestore): marks a class whose documents may hold
// properties it lacks. The stand-in's mapping ignores unknown properties for every class.
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
