package tech.brisavik.example;

import tech.brisavik.sdk.v5.PCSDKApplication;

/**
 * The example app: its Application extends PCSDKApplication, whose onCreate runs PCSDK.init.
 */
public class ExampleApp extends PCSDKApplication {
}
