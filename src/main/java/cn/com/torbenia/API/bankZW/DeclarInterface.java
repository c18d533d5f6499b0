package cn.com.torbenia.API.bankZW;

/**
 * The bank operations that BankApi carries out.
 */
public interface DeclarInterface {
}
