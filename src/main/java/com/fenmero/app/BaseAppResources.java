package com.fenmero.app;

public final class BaseAppResources {
}
