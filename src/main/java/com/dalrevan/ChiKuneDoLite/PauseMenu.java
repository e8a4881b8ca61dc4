package com.dalrevan.ChiKuneDoLite;

/**
 * IntroScreen creates one and nothing reads it; it has no members.
 */
final class PauseMenu {
}
