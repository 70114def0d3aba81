/*
 * The two values a user's gender can take, with no further data.
 */
package co.lantavio.cardiomez.shared.common;

public enum UserGender {
    MALE,
    FEMALE
}
