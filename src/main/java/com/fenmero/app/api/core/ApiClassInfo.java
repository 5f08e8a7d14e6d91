/*
 * Immutable record pairing an API class with an optional handler that runs with a Context and
 * ApiManager; the Builder lets the handler be left unset.
 */
package com.fenmero.app.api.core;

import android.content.Context;

class ApiClassInfo {
    final ApiClassInfo.OnApplicationCreate applicationCreateHandler;
    final Class clazz;

    @FunctionalInterface
    interface OnApplicationCreate {
        void onCreate(Context context, ApiManager manager);
    }

    interface OnApplicationTerminate {
    }

    ApiClassInfo(Class clazz, OnApplicationCreate applicationCreateHandler) {
        this.clazz = clazz;
        this.applicationCreateHandler = applicationCreateHandler;
    }

    static class Builder {
        private final Class clazz;
        private OnApplicationCreate createHandler;

        Builder(Class clazz) {
            this.clazz = clazz;
        }

        /**
         * Returns this so calls can be chained.
         */
        final Builder setCreateHandler(OnApplicationCreate handler) {
            this.createHandler = handler;
            return this;
        }

        /**
         * An unset handler stays null, so callers must null-check applicationCreateHandler.
         */
        final ApiClassInfo build() {
            return new ApiClassInfo(clazz, createHandler);
        }
    }
}
