package uk.co.ordnancesurvey.android.maps;

/*
 * Stand-in for the OS offline mapping API's TileFetcherDelegate, which no registry serves: the
 * interface a caller hands to the TileFetcher. This stand-in answers every request synchronously,
 * so it never calls the delegate.
 */
public interface TileFetcherDelegate {
}
