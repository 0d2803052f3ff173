/*
 * Fixed product codes; valueOf with any other string throws IllegalArgumentException.
 */
package uk.co.elretia.osofflinemapping;

/*
 * The OS product codes whose tiles can be requested.
 */
public enum ProductCodesSupported {
	OV0, OV1, OV2
}
