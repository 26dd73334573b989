/*
 * Declares an empty class with no fields or methods.
 */
package com.fennevio.biom.commanderlink.controller;

public class GetUserBiometricsController {
}
