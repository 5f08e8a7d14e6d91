#!/bin/bash
# Writes the key store of the AWS stand-in (stubs/aws/UpdateServer): its key pair and a self-signed
# certificate for the amazonaws.com names in stubs/aws/hosts. The test JVM trusts it as its trust store
# (pom.xml: surefire argLine, -Djavax.net.ssl.trustStore). Written once; `mvn clean` makes a new one.
# usage: cert.sh <dir> <keytool>
set -e
store="$1/aws-stub.p12"
[ -f "$store" ] && exit 0
mkdir -p "$1"
"$2" -genkeypair -alias aws-stub -keyalg RSA -keysize 2048 -validity 3650 \
	-dname "CN=amazonaws.com" \
	-ext "SAN=dns:cognito-identity.ap-northeast-1.amazonaws.com,dns:abcdef1234.execute-api.ap-northeast-1.amazonaws.com,dns:fenmero-contents.s3.ap-northeast-1.amazonaws.com" \
	-storetype PKCS12 -keystore "$store.tmp" -storepass changeit -keypass changeit
mv "$store.tmp" "$store"
