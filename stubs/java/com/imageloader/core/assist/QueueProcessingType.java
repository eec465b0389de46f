package com.imageloader.core.assist;

/** REPLACEMENT (image loader): order of the loading tasks, as universal-image-loader's. */
public enum QueueProcessingType { FIFO, LIFO }
