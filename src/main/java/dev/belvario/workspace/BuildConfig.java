package dev.belvario.workspace;

public final class BuildConfig {
}
