/*
 * Maps a JSON extraction payload onto one nullable ExtractionFieldDataResponse property per field.
 * The serializer that kotlinx.serialization generates matches the PascalCase keys given in each
 * SerialName, not the camelCase Kotlin property names, so a renamed key has to change in the
 * annotation.
 */
package com.rentalix.scandocsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default value, so the generated serializer treats every key as required. A
 * missing key fails decoding unless the Json instance sets explicitNulls to false, while an
 * explicit JSON null simply gives a null property. Extra keys also fail unless ignoreUnknownKeys
 * is enabled.
 */
@Serializable
data class ExtractionDataResponse(
    @SerialName("Name") val name: ExtractionFieldDataResponse?,
    @SerialName("Surname") val surname: ExtractionFieldDataResponse?,
    @SerialName("BirthDate") val birthDate: ExtractionFieldDataResponse?,
    @SerialName("Gender") val gender: ExtractionFieldDataResponse?,
    @SerialName("PlaceOfBirth") val placeOfBirth: ExtractionFieldDataResponse?,
    @SerialName("Nationality") val nationality: ExtractionFieldDataResponse?,
    @SerialName("DocumentNumber") val documentNumber: ExtractionFieldDataResponse?,
    @SerialName("IssuedDate") val issuedDate: ExtractionFieldDataResponse?,
    @SerialName("ExpiryDate") val expiryDate: ExtractionFieldDataResponse?,
    @SerialName("CountryOfIssue") val countryOfIssue: ExtractionFieldDataResponse?,
    @SerialName("IssuingAuthority") val issuingAuthority: ExtractionFieldDataResponse? ,
    @SerialName("AddressCountry") val addressCountry: ExtractionFieldDataResponse?,
    @SerialName("AddressZip") val addressZip: ExtractionFieldDataResponse?,
    @SerialName("AddressCity") val addressCity: ExtractionFieldDataResponse?,
    @SerialName("AddressCounty") val addressCounty: ExtractionFieldDataResponse?,
    @SerialName("AddressStreet") val addressStreet: ExtractionFieldDataResponse?,
    @SerialName("PersonalIdentificationNumber") val personalIdentificationNumber: ExtractionFieldDataResponse?,
    @SerialName("GivenName") val givenName: ExtractionFieldDataResponse?,
    @SerialName("FamilyName") val familyName: ExtractionFieldDataResponse?,
    @SerialName("MothersGivenName") val mothersGivenName: ExtractionFieldDataResponse?,
    @SerialName("MothersFamilyName") val mothersFamilyName: ExtractionFieldDataResponse?,
    @SerialName("SecondLastName") val secondLastName: ExtractionFieldDataResponse?,
    @SerialName("Address") val address: ExtractionFieldDataResponse?,
    @SerialName("PlaceOfIssue") val placeOfIssue: ExtractionFieldDataResponse?,
    @SerialName("FathersGivenName") val fathersGivenName: ExtractionFieldDataResponse?,
    @SerialName("FathersFamilyName") val fathersFamilyName: ExtractionFieldDataResponse?
)
