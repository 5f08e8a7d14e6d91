package com.fenmero.app.contents;

enum Whitelist$WhitelistFormat {
    FORMAT_WILDCARDS,
    FORMAT_REGEXP;
}
