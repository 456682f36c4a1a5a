/*
 * Web page addresses for new products, instructions, FAQ and feedback, kept as static string
 * constants the app can open.
 */
package com.cyritia.cust.gardenlight.constant;

public class Urls {
    public static final String newProduct = "http://portal.example/dipper/NewPro/NewPro_queryNewPro.action";
    public static final String instructions = "http://portal.example/deal/index";
    public static final String faq = "http://portal.example/question/question";
    public static final String feedback = "http://portal.example/ideas/index";
}
