/*
 * Names the kinds of document field that extraction can return; ScanDocEvent.Extracted uses them
 * as keys of its fields map, each paired with a string that may be null.
 */
package com.rentalix.scandocsdk

/**
 * Each value string equals its constant's name, so value and name give the same text for every
 * entry.
 */
enum class ExtractedFieldType(val value: String) {
    Name("Name"),
    Surname("Surname"),
    BirthDate("BirthDate"),
    Gender("Gender"),
    PlaceOfBirth("PlaceOfBirth"),
    Nationality("Nationality"),
    DocumentNumber("DocumentNumber"),
    IssuedDate("IssuedDate"),
    ExpiryDate("ExpiryDate"),
    CountryOfIssue("CountryOfIssue"),
    IssuingAuthority("IssuingAuthority"),
    AddressCountry("AddressCountry"),
    AddressZip("AddressZip"),
    AddressCity("AddressCity"),
    AddressCounty("AddressCounty"),
    AddressStreet("AddressStreet"),
    PersonalIdentificationNumber("PersonalIdentificationNumber"),
    GivenName("GivenName"),
    FamilyName("FamilyName"),
    MothersGivenName("MothersGivenName"),
    MothersFamilyName("MothersFamilyName"),
    SecondLastName("SecondLastName"),
    Address("Address"),
    PlaceOfIssue("PlaceOfIssue"),
    FathersGivenName("FathersGivenName"),
    FathersFamilyName("FathersFamilyName"),
}
