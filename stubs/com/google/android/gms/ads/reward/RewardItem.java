/*
 * Stand-in for Google AdMob (com.google.android.gms.ads.reward.RewardItem): the reward that a
 * watched video grants; the stand-in never grants one.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
