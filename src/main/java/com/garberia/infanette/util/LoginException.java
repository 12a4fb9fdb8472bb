/*
 * A checked exception that adds nothing to Exception.
 */
package com.garberia.infanette.util;

public class LoginException extends Exception {

}
