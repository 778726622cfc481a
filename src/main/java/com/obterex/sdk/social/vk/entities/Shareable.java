package com.obterex.sdk.social.vk.entities;

/**
 * Something that can be shared to VK.
 */
public interface Shareable {
}
