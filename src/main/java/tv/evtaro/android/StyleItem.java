/*
 * Declares no methods; it only gives StyleFont, StyleGradient and StyleImage one common type.
 */
package tv.evtaro.android;

interface StyleItem {

}
