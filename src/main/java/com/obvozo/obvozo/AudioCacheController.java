package com.obvozo.obvozo;

/**
 * The cache service as the screens hold it. No member is called through it.
 */
public interface AudioCacheController {
}
