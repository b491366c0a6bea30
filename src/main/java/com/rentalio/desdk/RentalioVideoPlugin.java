/*
 * Declares a feature class that adds no members to StandardFeature.
 */
package com.rentalio.desdk;

import io.dcloud.common.DHInterface.StandardFeature;

public class RentalioVideoPlugin extends StandardFeature {
}
