/*
 * Stand-in for Bouncy Castle's J2ME SecureRandom, which no package registry serves.
 * The JDK's java.security.SecureRandom does the work.
 */
package org.bouncycastle.java.security;

public class SecureRandom extends java.security.SecureRandom {
}
