package com.fenmero.app;

final class BaseAppResources$InstanceHolder {

}
